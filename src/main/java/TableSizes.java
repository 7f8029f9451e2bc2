/**
 * Fixed table of sizes indexed by position; the order of the entries is the lookup key, so insert
 * or remove only at matching indices.
 */
public final class TableSizes {

    /**
     * Ninety-two entries, valid indices 0 to 91.
     */
    public static final int[] maxSizes = {
        16, 17, 46, 44, 46, 44, 45, 395, 223, 269,
        364, 591, 555, 426, 496, 543, 641, 171,	640, 235,
        368, 314, 368, 518, 495, 425, 875, 254,	91,	87,
        100, 119, 102, 102, 142, 137, 139, 178,	146, 112,
        283, 103, 112, 89, 112, 123, 16, 45,	45,	45,
        8373, 16, 477, 460, 526, 468, 452, 620,	651, 646,
        646, 646, 646, 646, 646, 646, 646, 646,	641, 47,
        48, 43, 274, 16, 16, 16, 46, 16,
        16, 16, 40, 40, 40, 260, 16, 16,
        45, 44, 46, 267, 1365, 33083 };

}
