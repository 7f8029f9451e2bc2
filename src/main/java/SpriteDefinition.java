public final class SpriteDefinition {
    public int type, kind;
    public Animation[] slots;
    public SpriteSet source;
    public short idleAnim, walkAnim, attackAnim, throwAnim, indexE, indexF, indexG, indexH, stunAnim, hurtAnim;
    public byte lowX, lowY, highX, highY;
    public short maxHealth;
    public short sightRange;
    public short meleeRange;
    public short chaseTime;
    public short attackDelay;
    public short moveDelay;
    public short hitDamage;
    public boolean ignoresBlocking;
    public short panicTime;
    public int grabChance;
    public Path shape;
    public Point[] points;
    public short pointCount;

    public SpriteDefinition() {
        this.type = 0;
        this.kind = 0;
        this.shape = null;
        this.points = null;
        this.pointCount = 0;
    }

    public SpriteDefinition(int type, int variant, int recordIndex) {
        this.type = type;
        this.kind = variant;
        this.shape = null;
        this.points = null;
        this.pointCount = 0;
        switch (type) {
            case 0: {
                this.configurePlayer((byte) variant, recordIndex);
                break;
            }
            case 1: {
                this.configureCreep((byte) variant, recordIndex);
                break;
            }
            case 6: {
                this.configureCreature((byte) variant, recordIndex);
                break;
            }
            case 9: {
                this.configureMission((byte) variant);
                break;
            }
            case 13: {
                this.configureLever(recordIndex);
                break;
            }
            case 11: {
                this.configureObstacle((byte) variant);
                break;
            }
            case 8: {
                this.configurePickup((byte) variant);
                break;
            }
            case 4: {
                this.configureHazard();
                break;
            }
            case 67: {
                this.configureItem();
                break;
            }
        }
    }

    private void configurePlayer(byte kind, int recordIndex) {
        this.source = GameCanvas.spriteSheets[3];
        this.slots = GameCanvas.animationsForSheet3;
        switch (kind) {
            case 0: {
                this.applyLayoutA();
                break;
            }
            case 1: {
                this.applyLayoutM();
                break;
            }
            case 2: {
                this.applyLayoutP();
                break;
            }
        }
        this.readStreamValues(recordIndex);
    }

    private void applyLayoutA() {
        this.lowX = -8;
        this.lowY = -6;
        this.highX = 8;
        this.highY = 2;
        this.idleAnim = 0;
        this.walkAnim = 3;
        this.attackAnim = 6;
        this.indexG = 28;
        this.indexH = 29;
        this.hurtAnim = 27;
        this.indexF = 6;
        this.slots[this.idleAnim].looping = true;
        this.slots[this.idleAnim + 1].looping = true;
        this.slots[this.idleAnim + 2].looping = true;
        this.slots[this.walkAnim].looping = true;
        this.slots[this.walkAnim + 1].looping = true;
        this.slots[this.walkAnim + 2].looping = true;
        this.slots[this.attackAnim].looping = false;
        this.slots[this.attackAnim + 1].looping = false;
        this.slots[this.attackAnim + 2].looping = false;
        this.slots[this.hurtAnim].looping = false;
        this.slots[this.indexG].looping = false;
        this.slots[this.indexH].looping = false;
        this.pointCount = 7;
        this.points = new Point[this.pointCount];
        for (int i = 0; i < this.pointCount; ++i) {
            this.points[i] = new Point();
        }
        this.points[0].x = 13;
        this.points[0].y = -36;
        this.points[1].x = 3;
        this.points[1].y = -39;
        this.points[2].x = -7;
        this.points[2].y = -38;
        this.points[3].x = 8;
        this.points[3].y = -38;
        this.points[4].x = 26;
        this.points[4].y = -18;
        this.points[5].x = 22;
        this.points[5].y = 5;
        this.points[6].x = 14;
        this.points[6].y = 14;
    }

    private void configureHazard() {
        this.source = GameCanvas.spriteSheets[10];
        this.slots = GameCanvas.animationsForSheet10;
        this.slots[0].looping = true;
        this.slots[1].looping = true;
        this.slots[Hazard.ANIM_OPEN].looping = false;
        this.slots[Hazard.ANIM_SHUT].looping = false;
        this.slots[3].looping = true;
        this.slots[2].looping = true;
        this.slots[4].looping = true;
        this.slots[6].looping = true;
        this.slots[7].looping = true;
        this.slots[5].looping = true;
        this.slots[8].looping = true;
        this.slots[11].looping = true;
    }

    private void configureCreep(byte kind, int recordIndex) {
        switch (kind) {
            case 0: {
                this.applyLayoutG();
                break;
            }
            case 1: {
                this.applyLayoutI();
                break;
            }
            case 2:
            case 3:
            case 4: {
                this.applyLayoutC();
                break;
            }
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 13:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 22:
            case 23:
            case 24: {
                this.configureBlock(kind);
                break;
            }
            case 10: {
                this.applyLayoutQ();
                break;
            }
            case 11: {
                this.applyLayoutR();
                break;
            }
            case 12: {
                this.applyLayoutD();
                break;
            }
            case 14: {
                this.applyLayoutH();
                break;
            }
            case 20: {
                this.applyLayoutF();
                break;
            }
            case 21: {
                this.applyLayoutE();
                break;
            }
        }
        this.readStreamValues(recordIndex);
    }

    private void configureCreature(byte kind, int recordIndex) {
        switch (kind) {
            case 0: {
                this.applyLayoutK();
                break;
            }
            case 1: {
                this.applyLayoutL();
                break;
            }
            case 2: {
                this.applyLayoutM();
                break;
            }
            case 3: {
                this.applyLayoutN();
                break;
            }
            case 4: {
                this.applyLayoutN();
                break;
            }
            case 5: {
                this.applyLayoutN();
                break;
            }
            case 6: {
                this.applyLayoutO();
                break;
            }
            case 7: {
                this.applyLayoutL();
                break;
            }
            case 8: {
                this.applyLayoutE();
                break;
            }
            case 9: {
                this.applyLayoutD();
                break;
            }
            case 10: {
                this.applyLayoutE();
                break;
            }
            case 11: {
                this.applyLayoutF();
                break;
            }
        }
        this.readStreamValues(recordIndex);
    }

    private void configurePickup(byte kind) {
        this.source = GameCanvas.spriteSheets[12];
        this.slots = GameCanvas.animationsForSheet12;
        switch (kind) {
            case 0: {
                this.applyLayoutS();
                break;
            }
            case 1: {
                this.applyLayoutT();
                break;
            }
        }
        this.slots[0].looping = true;
        this.slots[1].looping = true;
        this.slots[2].looping = true;
        this.slots[3].looping = true;
        this.slots[4].looping = true;
    }

    private void configureBlock(byte kind) {
        switch (kind) {
            case 5: {
                this.source = GameCanvas.spriteSheets[16];
                this.slots = GameCanvas.animationsForSheet16;
                this.idleAnim = 0;
                this.walkAnim = 0;
                this.throwAnim = 1;
                this.stunAnim = 0;
                this.indexE = 0;
                this.hurtAnim = 2;
                this.indexF = 1;
                this.slots[this.idleAnim].looping = true;
                this.slots[this.walkAnim].looping = true;
                this.slots[this.throwAnim].looping = false;
                this.slots[this.hurtAnim].looping = false;
                this.slots[this.indexF].looping = false;
                this.slots[this.indexE].looping = false;
                break;
            }
            case 6: {
                this.source = GameCanvas.spriteSheets[3];
                this.slots = GameCanvas.animationsForSheet3;
                this.idleAnim = 18;
                this.walkAnim = 21;
                this.throwAnim = 24;
                this.indexE = 18;
                this.hurtAnim = 33;
                this.indexF = 24;
                this.slots[this.idleAnim].looping = true;
                this.slots[this.idleAnim + 1].looping = true;
                this.slots[this.idleAnim + 2].looping = true;
                this.slots[this.walkAnim].looping = true;
                this.slots[this.walkAnim + 1].looping = true;
                this.slots[this.walkAnim + 2].looping = true;
                this.slots[this.throwAnim].looping = false;
                this.slots[this.throwAnim + 1].looping = false;
                this.slots[this.throwAnim + 2].looping = false;
                this.slots[this.hurtAnim].looping = false;
                this.slots[this.indexF].looping = false;
                this.slots[this.indexE].looping = false;
                break;
            }
            case 7: {
                this.slots = GameCanvas.animationsForSheet8;
                this.source = GameCanvas.spriteSheets[8];
                this.idleAnim = 0;
                this.walkAnim = 3;
                this.throwAnim = 6;
                this.stunAnim = 19;
                this.indexE = 19;
                this.slots[this.idleAnim].looping = true;
                this.slots[this.idleAnim + 1].looping = true;
                this.slots[this.idleAnim + 2].looping = true;
                this.slots[this.walkAnim].looping = true;
                this.slots[this.walkAnim + 1].looping = true;
                this.slots[this.walkAnim + 2].looping = true;
                this.slots[this.throwAnim].looping = false;
                this.slots[this.throwAnim + 1].looping = false;
                this.slots[this.throwAnim + 2].looping = false;
                this.slots[this.hurtAnim].looping = false;
                this.slots[this.stunAnim].looping = false;
                this.slots[this.indexE].looping = false;
                break;
            }
            case 8: {
                this.slots = GameCanvas.animationsForSheet7;
                this.source = GameCanvas.spriteSheets[7];
                this.idleAnim = 0;
                this.walkAnim = 1;
                this.throwAnim = 0;
                this.slots[this.idleAnim].looping = false;
                this.slots[this.walkAnim].looping = true;
                break;
            }
            case 9: {
                this.source = GameCanvas.spriteSheets[16];
                this.slots = GameCanvas.animationsForSheet16;
                this.idleAnim = 6;
                this.walkAnim = 6;
                this.throwAnim = 6;
                this.indexE = 6;
                this.hurtAnim = 6;
                this.indexF = 6;
                this.slots[this.idleAnim].looping = false;
                break;
            }
            case 13: {
                this.source = GameCanvas.spriteSheets[3];
                this.slots = GameCanvas.animationsForSheet3;
                this.idleAnim = 34;
                this.walkAnim = 34;
                this.throwAnim = 34;
                this.indexE = 34;
                this.hurtAnim = 34;
                this.indexF = 34;
                this.slots[this.idleAnim].looping = false;
                break;
            }
            case 15: {
                this.source = GameCanvas.spriteSheets[3];
                this.slots = GameCanvas.animationsForSheet3;
                this.idleAnim = 9;
                this.walkAnim = 12;
                this.throwAnim = 15;
                this.indexE = 9;
                this.hurtAnim = 30;
                this.indexF = 15;
                this.slots[this.idleAnim].looping = true;
                this.slots[this.idleAnim + 1].looping = true;
                this.slots[this.idleAnim + 2].looping = true;
                this.slots[this.walkAnim].looping = true;
                this.slots[this.walkAnim + 1].looping = true;
                this.slots[this.walkAnim + 2].looping = true;
                this.slots[this.throwAnim].looping = false;
                this.slots[this.throwAnim + 1].looping = false;
                this.slots[this.throwAnim + 2].looping = false;
                this.slots[this.hurtAnim].looping = false;
                this.slots[this.indexF].looping = false;
                this.slots[this.indexE].looping = false;
                break;
            }
            case 16: {
                this.source = GameCanvas.spriteSheets[3];
                this.slots = GameCanvas.animationsForSheet3;
                this.idleAnim = 0;
                this.walkAnim = 3;
                this.throwAnim = 6;
                this.indexE = 0;
                this.hurtAnim = 27;
                this.indexF = 6;
                this.slots[this.idleAnim].looping = true;
                this.slots[this.idleAnim + 1].looping = true;
                this.slots[this.idleAnim + 2].looping = true;
                this.slots[this.walkAnim].looping = true;
                this.slots[this.walkAnim + 1].looping = true;
                this.slots[this.walkAnim + 2].looping = true;
                this.slots[this.throwAnim].looping = false;
                this.slots[this.throwAnim + 1].looping = false;
                this.slots[this.throwAnim + 2].looping = false;
                this.slots[this.hurtAnim].looping = false;
                this.slots[this.indexF].looping = false;
                this.slots[this.indexE].looping = false;
                break;
            }
            case 17: {
                this.source = GameCanvas.spriteSheets[16];
                this.slots = GameCanvas.animationsForSheet16;
                this.idleAnim = 7;
                this.walkAnim = 7;
                this.throwAnim = 7;
                this.stunAnim = 7;
                this.indexE = 7;
                this.hurtAnim = 7;
                this.indexF = 7;
                this.slots[this.idleAnim].looping = false;
                break;
            }
            case 18: {
                this.source = GameCanvas.spriteSheets[16];
                this.slots = GameCanvas.animationsForSheet16;
                this.idleAnim = 3;
                this.walkAnim = 3;
                this.throwAnim = 4;
                this.stunAnim = 3;
                this.indexE = 3;
                this.hurtAnim = 5;
                this.indexF = 4;
                this.slots[this.idleAnim].looping = true;
                this.slots[this.walkAnim].looping = true;
                this.slots[this.throwAnim].looping = false;
                this.slots[this.hurtAnim].looping = false;
                this.slots[this.indexF].looping = false;
                this.slots[this.indexE].looping = false;
                break;
            }
            case 19: {
                this.source = GameCanvas.spriteSheets[18];
                this.slots = GameCanvas.animationsForSheet18;
                this.idleAnim = 0;
                this.walkAnim = 0;
                this.throwAnim = 1;
                this.stunAnim = 0;
                this.indexE = 0;
                this.hurtAnim = 2;
                this.indexF = 1;
                break;
            }
            case 22: {
                this.source = GameCanvas.spriteSheets[6];
                this.slots = GameCanvas.animationsForSheet6;
                this.idleAnim = 1;
                this.walkAnim = 1;
                this.throwAnim = 1;
                this.stunAnim = 1;
                this.indexE = 1;
                this.hurtAnim = 1;
                this.indexF = 1;
                this.slots[this.idleAnim].looping = false;
                break;
            }
            case 23: {
                this.source = GameCanvas.spriteSheets[6];
                this.slots = GameCanvas.animationsForSheet6;
                this.idleAnim = 2;
                this.walkAnim = 2;
                this.throwAnim = 2;
                this.stunAnim = 2;
                this.indexE = 2;
                this.hurtAnim = 2;
                this.indexF = 2;
                this.slots[this.idleAnim].looping = false;
                break;
            }
            case 24: {
                this.source = GameCanvas.spriteSheets[6];
                this.slots = GameCanvas.animationsForSheet6;
                this.idleAnim = 0;
                this.walkAnim = 0;
                this.throwAnim = 0;
                this.stunAnim = 0;
                this.indexE = 0;
                this.hurtAnim = 0;
                this.indexF = 0;
                this.slots[this.idleAnim].looping = false;
                break;
            }
        }
    }

    private void configureObstacle(byte kind) {
        this.lowX = -12;
        this.lowY = -50;
        this.highX = 12;
        this.highY = 10;
        this.slots = GameCanvas.animationsForSheet4;
        this.source = GameCanvas.spriteSheets[4];
        switch (kind) {
            case 0: {
                this.idleAnim = 0;
                this.indexG = 12;
                this.indexH = 6;
                break;
            }
            case 1: {
                this.idleAnim = 1;
                this.indexG = 13;
                this.indexH = 7;
                this.slots[this.indexG].looping = false;
                this.slots[this.idleAnim].looping = false;
                this.slots[this.indexH].looping = false;
                break;
            }
            case 2: {
                this.idleAnim = 2;
                this.indexG = 14;
                this.indexH = 8;
                this.slots[this.indexG].looping = false;
                this.slots[this.idleAnim].looping = false;
                this.slots[this.indexH].looping = false;
                break;
            }
            case 3: {
                this.idleAnim = 3;
                this.indexG = 15;
                this.indexH = 9;
                this.slots[this.indexG].looping = false;
                this.slots[this.idleAnim].looping = false;
                this.slots[this.indexH].looping = false;
                break;
            }
            case 4: {
                this.idleAnim = 4;
                this.indexG = 16;
                this.indexH = 10;
                this.slots[this.indexG].looping = false;
                this.slots[this.idleAnim].looping = false;
                this.slots[this.indexH].looping = false;
                break;
            }
            case 5: {
                this.idleAnim = 5;
                this.indexG = 17;
                this.indexH = 11;
                this.slots[this.indexG].looping = false;
                this.slots[this.idleAnim].looping = false;
                this.slots[this.indexH].looping = false;
                break;
            }
        }
    }

    private void configureMission(byte kind) {
        switch (kind) {
            case 0: {
                this.source = GameCanvas.spriteSheets[14];
                this.slots = GameCanvas.animationsForSheet14;
                this.slots[0].looping = false;
                this.lowX = -8;
                this.lowY = -8;
                this.highX = 8;
                this.highY = 8;
                this.shape = new Path();
                this.shape.count = 4;
                this.shape.currentIndex = 0;
                this.shape.closed = true;
                this.shape.points = new Point[this.shape.count];
                this.shape.points[0] = new Point((short) -34, (short) 10);
                this.shape.points[1] = new Point((short) -26, (short) 17);
                this.shape.points[2] = new Point((short) 24, (short) -7);
                this.shape.points[3] = new Point((short) 15, (short) -14);
                // bounding box of the polygon
                this.shape.minX = this.shape.points[0].x;
                this.shape.minY = this.shape.points[0].y;
                this.shape.maxX = this.shape.points[0].x;
                this.shape.maxY = this.shape.points[0].y;
                for (int j = 0; j < this.shape.count; ++j) {
                    short x = this.shape.points[j].x;
                    short y = this.shape.points[j].y;
                    if (this.shape.minX > x) {
                        this.shape.minX = x;
                    }
                    if (this.shape.maxX < x) {
                        this.shape.maxX = x;
                    }
                    if (this.shape.minY > y) {
                        this.shape.minY = y;
                    }
                    if (this.shape.maxY < y) {
                        this.shape.maxY = y;
                    }
                }
                break;
            }
            case 1: {
                this.slots = GameCanvas.animationsForSheet4;
                this.source = GameCanvas.spriteSheets[4];
                this.lowX = -12;
                this.lowY = -50;
                this.highX = 12;
                this.highY = 10;
                this.idleAnim = 0;
                this.indexG = 12;
                this.indexH = 6;
                break;
            }
            case 2: {
                this.source = GameCanvas.spriteSheets[15];
                this.slots = GameCanvas.animationsForSheet15;
                this.lowX = -8;
                this.lowY = -8;
                this.highX = 8;
                this.highY = 8;
                this.idleAnim = 0;
                this.indexH = 2;
                this.hurtAnim = 1;
                this.slots[3].looping = true;
                this.slots[this.idleAnim].looping = true;
                this.slots[this.indexH].looping = false;
                this.slots[this.hurtAnim].looping = false;
                break;
            }
            case 3: {
                this.source = GameCanvas.spriteSheets[23];
                this.slots = GameCanvas.animationsForSheet23;
                this.lowX = -8;
                this.lowY = -8;
                this.highX = 8;
                this.highY = 8;
                this.idleAnim = 0;
                this.indexE = 3;
                this.slots[this.idleAnim].looping = true;
                this.slots[this.indexE].looping = false;
                break;
            }
            case 4: {
                this.source = GameCanvas.spriteSheets[23];
                this.slots = GameCanvas.animationsForSheet23;
                this.lowX = -8;
                this.lowY = -8;
                this.highX = 8;
                this.highY = 8;
                this.idleAnim = 1;
                this.indexE = 4;
                this.slots[this.idleAnim].looping = true;
                this.slots[this.indexE].looping = false;
                break;
            }
            case 5: {
                this.source = GameCanvas.spriteSheets[23];
                this.slots = GameCanvas.animationsForSheet23;
                this.lowX = -8;
                this.lowY = -8;
                this.highX = 8;
                this.highY = 8;
                this.idleAnim = 2;
                this.indexE = 5;
                this.slots[this.idleAnim].looping = true;
                this.slots[this.indexE].looping = false;
                break;
            }
        }
    }

    private void applyLayoutC() {
        this.slots = GameCanvas.animationsForSheet5;
        this.source = GameCanvas.spriteSheets[5];
        this.idleAnim = 0;
        this.throwAnim = 3;
        this.indexE = 0;
        this.indexF = 3;
        this.hurtAnim = 3;
        this.slots[this.idleAnim].looping = true;
        this.slots[this.idleAnim + 1].looping = true;
        this.slots[this.idleAnim + 2].looping = true;
        this.slots[this.throwAnim].looping = false;
        this.slots[this.throwAnim + 1].looping = false;
        this.slots[this.throwAnim + 2].looping = false;
        this.lowX = -8;
        this.lowY = -8;
        this.highX = 8;
        this.highY = 8;
    }

    private void applyLayoutD() {
        this.slots = GameCanvas.animationsForSheet5;
        this.source = GameCanvas.spriteSheets[5];
        this.idleAnim = 6;
        this.throwAnim = 7;
        this.indexE = 7;
        this.indexF = 7;
        this.hurtAnim = 7;
        this.slots[this.idleAnim].looping = true;
        this.slots[this.throwAnim].looping = false;
        this.lowX = -8;
        this.lowY = -8;
        this.highX = 8;
        this.highY = 8;
    }

    private void applyLayoutE() {
        this.slots = GameCanvas.animationsForSheet20;
        this.source = GameCanvas.spriteSheets[20];
        this.idleAnim = 0;
        this.throwAnim = 3;
        this.indexE = 3;
        this.indexF = 3;
        this.hurtAnim = 3;
        this.slots[this.idleAnim].looping = true;
        this.slots[this.idleAnim + 1].looping = true;
        this.slots[this.idleAnim + 2].looping = true;
        this.slots[this.throwAnim].looping = false;
        this.slots[this.throwAnim + 1].looping = false;
        this.slots[this.throwAnim + 2].looping = false;
        this.lowX = -8;
        this.lowY = -8;
        this.highX = 8;
        this.highY = 8;
    }

    private void applyLayoutF() {
        this.slots = GameCanvas.animationsForSheet19;
        this.source = GameCanvas.spriteSheets[19];
        this.idleAnim = 0;
        this.walkAnim = 0;
        this.throwAnim = 1;
        this.stunAnim = 0;
        this.indexE = 0;
        this.hurtAnim = 2;
        this.indexF = 1;
        this.slots[this.idleAnim].looping = true;
        this.slots[this.walkAnim].looping = true;
        this.slots[this.throwAnim].looping = false;
        this.slots[this.hurtAnim].looping = false;
        this.slots[this.stunAnim].looping = false;
        this.slots[this.indexE].looping = false;
        this.slots[this.indexF].looping = false;
        this.lowX = -8;
        this.lowY = -8;
        this.highX = 8;
        this.highY = 8;
    }

    private void applyLayoutG() {
        this.slots = GameCanvas.animationsForSheet6;
        this.source = GameCanvas.spriteSheets[6];
        this.idleAnim = 3;
        this.walkAnim = 3;
        this.throwAnim = 3;
        this.stunAnim = 3;
        this.indexE = 3;
        this.slots[this.idleAnim].looping = false;
        this.lowX = -5;
        this.lowY = -5;
        this.highX = 5;
        this.highY = 5;
    }

    private void applyLayoutH() {
        this.slots = GameCanvas.animationsForSheet17;
        this.source = GameCanvas.spriteSheets[17];
        this.idleAnim = 0;
        this.walkAnim = 0;
        this.throwAnim = 0;
        this.stunAnim = 0;
        this.indexE = 0;
        this.slots[this.idleAnim].looping = false;
        this.lowX = -5;
        this.lowY = -5;
        this.highX = 5;
        this.highY = 5;
    }

    private void applyLayoutI() {
        this.slots = GameCanvas.animationsForSheet8;
        this.source = GameCanvas.spriteSheets[8];
        this.idleAnim = 9;
        this.walkAnim = 12;
        this.throwAnim = 15;
        this.stunAnim = 21;
        this.indexE = 21;
        this.lowX = -5;
        this.lowY = -5;
        this.highX = 5;
        this.highY = 5;
        this.slots[this.idleAnim].looping = true;
        this.slots[this.idleAnim + 1].looping = true;
        this.slots[this.idleAnim + 2].looping = true;
        this.slots[this.walkAnim].looping = true;
        this.slots[this.walkAnim + 1].looping = true;
        this.slots[this.walkAnim + 2].looping = true;
        this.slots[this.throwAnim].looping = false;
        this.slots[this.throwAnim + 1].looping = false;
        this.slots[this.throwAnim + 2].looping = false;
        this.slots[this.hurtAnim].looping = false;
        this.slots[this.stunAnim].looping = false;
        this.slots[this.indexE].looping = false;
    }

    private void configureItem() {
        this.idleAnim = 11;
        this.source = GameCanvas.spriteSheets[10];
        this.slots = GameCanvas.animationsForSheet10;
    }

    private void applyLayoutK() {
        this.slots = GameCanvas.animationsForSheet8;
        this.source = GameCanvas.spriteSheets[8];
        this.idleAnim = 0;
        this.walkAnim = 0;
        this.throwAnim = 6;
        this.indexE = 19;
        this.hurtAnim = 18;
        this.indexF = 6;
        this.lowX = -8;
        this.lowY = -8;
        this.highX = 8;
        this.highY = 8;
        this.slots[this.idleAnim].looping = true;
        this.slots[this.idleAnim + 1].looping = true;
        this.slots[this.idleAnim + 2].looping = true;
        this.slots[this.walkAnim].looping = true;
        this.slots[this.walkAnim + 1].looping = true;
        this.slots[this.walkAnim + 2].looping = true;
        this.slots[this.throwAnim].looping = false;
        this.slots[this.throwAnim + 1].looping = false;
        this.slots[this.throwAnim + 2].looping = false;
        this.slots[this.hurtAnim].looping = false;
        this.slots[this.indexF].looping = false;
        this.slots[this.indexE].looping = false;
    }

    private void applyLayoutL() {
        this.source = GameCanvas.spriteSheets[3];
        this.slots = GameCanvas.animationsForSheet3;
        this.idleAnim = 18;
        this.walkAnim = 21;
        this.throwAnim = 24;
        this.indexE = 18;
        this.hurtAnim = 33;
        this.indexF = 24;
        this.lowX = -8;
        this.lowY = -8;
        this.highX = 8;
        this.highY = 8;
        this.slots[this.idleAnim].looping = true;
        this.slots[this.idleAnim + 1].looping = true;
        this.slots[this.idleAnim + 2].looping = true;
        this.slots[this.walkAnim].looping = true;
        this.slots[this.walkAnim + 1].looping = true;
        this.slots[this.walkAnim + 2].looping = true;
        this.slots[this.throwAnim].looping = false;
        this.slots[this.throwAnim + 1].looping = false;
        this.slots[this.throwAnim + 2].looping = false;
        this.slots[this.hurtAnim].looping = false;
        this.slots[this.indexF].looping = false;
        this.slots[this.indexE].looping = false;
    }

    private void applyLayoutM() {
        this.source = GameCanvas.spriteSheets[3];
        this.slots = GameCanvas.animationsForSheet3;
        this.idleAnim = 9;
        this.walkAnim = 12;
        this.throwAnim = 15;
        this.attackAnim = 15;
        this.indexE = 9;
        this.hurtAnim = 30;
        this.indexF = 15;
        this.indexG = 31;
        this.indexH = 32;
        this.lowX = -8;
        this.lowY = -6;
        this.highX = 8;
        this.highY = 2;
        this.slots[this.idleAnim].looping = true;
        this.slots[this.idleAnim + 1].looping = true;
        this.slots[this.idleAnim + 2].looping = true;
        this.slots[this.walkAnim].looping = true;
        this.slots[this.walkAnim + 1].looping = true;
        this.slots[this.walkAnim + 2].looping = true;
        this.slots[this.attackAnim].looping = false;
        this.slots[this.attackAnim + 1].looping = false;
        this.slots[this.attackAnim + 2].looping = false;
        this.slots[this.hurtAnim].looping = false;
        this.slots[this.indexG].looping = false;
        this.slots[this.indexH].looping = false;
    }

    private void applyLayoutN() {
        this.source = GameCanvas.spriteSheets[16];
        this.slots = GameCanvas.animationsForSheet16;
        this.idleAnim = 0;
        this.walkAnim = 0;
        this.throwAnim = 1;
        this.stunAnim = 0;
        this.indexE = 0;
        this.hurtAnim = 2;
        this.indexF = 1;
        this.lowX = -8;
        this.lowY = -8;
        this.highX = 8;
        this.highY = 8;
    }

    private void applyLayoutO() {
        this.source = GameCanvas.spriteSheets[16];
        this.slots = GameCanvas.animationsForSheet16;
        this.idleAnim = 3;
        this.walkAnim = 3;
        this.throwAnim = 4;
        this.stunAnim = 3;
        this.indexE = 3;
        this.hurtAnim = 5;
        this.indexF = 4;
        this.lowX = -8;
        this.lowY = -8;
        this.highX = 8;
        this.highY = 8;
    }

    private void applyLayoutP() {
        this.source = GameCanvas.spriteSheets[18];
        this.slots = GameCanvas.animationsForSheet18;
        this.idleAnim = 0;
        this.walkAnim = 0;
        this.throwAnim = 1;
        this.attackAnim = 1;
        this.stunAnim = 0;
        this.indexE = 0;
        this.hurtAnim = 2;
        this.indexF = 1;
        this.indexG = 28;
        this.indexH = 29;
        this.slots[this.idleAnim].looping = true;
        this.slots[this.walkAnim].looping = true;
        this.slots[this.throwAnim].looping = false;
        this.slots[this.hurtAnim].looping = false;
        this.slots[this.stunAnim].looping = false;
        this.slots[this.indexE].looping = false;
        this.slots[this.indexF].looping = false;
        this.lowX = -8;
        this.lowY = -8;
        this.highX = 8;
        this.highY = 8;
        this.pointCount = 6;
        this.points = new Point[this.pointCount];
        for (int i = 0; i < this.pointCount; ++i) {
            this.points[i] = new Point();
        }
        this.points[0].x = 2;
        this.points[0].y = -22;
        this.points[1].x = 10;
        this.points[1].y = -37;
        this.points[2].x = 16;
        this.points[2].y = -61;
        this.points[3].x = 27;
        this.points[3].y = -49;
        this.points[4].x = 28;
        this.points[4].y = -42;
        this.points[5].x = 28;
        this.points[5].y = -42;
    }

    private void applyLayoutQ() {
        this.slots = GameCanvas.animationsForSheet13;
        this.source = GameCanvas.spriteSheets[13];
        this.idleAnim = 0;
        this.walkAnim = 0;
        this.throwAnim = 0;
        this.stunAnim = 0;
        this.indexE = 0;
        this.slots[this.idleAnim].looping = false;
        this.slots[this.idleAnim + 1].looping = false;
        this.slots[this.idleAnim + 2].looping = false;
        this.lowX = -8;
        this.lowY = -8;
        this.highX = 8;
        this.highY = 8;
    }

    private void applyLayoutR() {
        this.slots = GameCanvas.animationsForSheet13;
        this.source = GameCanvas.spriteSheets[13];
        this.idleAnim = 3;
        this.walkAnim = 3;
        this.throwAnim = 3;
        this.slots[this.idleAnim].looping = false;
        this.shape = new Path();
        this.shape.count = 4;
        this.shape.currentIndex = 0;
        this.shape.closed = false;
        this.shape.points = new Point[this.shape.count];
        this.shape.points[0] = new Point((short) -25, (short) -4);
        this.shape.points[1] = new Point((short) 4, (short) -15);
        this.shape.points[2] = new Point((short) 23, (short) 3);
        this.shape.points[3] = new Point((short) -6, (short) 13);
        // bounding box of the polygon
        this.shape.minX = this.shape.points[0].x;
        this.shape.minY = this.shape.points[0].y;
        this.shape.maxX = this.shape.points[0].x;
        this.shape.maxY = this.shape.points[0].y;
        for (int i = 0; i < this.shape.count; ++i) {
            short x = this.shape.points[i].x;
            short y = this.shape.points[i].y;
            if (this.shape.minX > x) {
                this.shape.minX = x;
            }
            if (this.shape.maxX < x) {
                this.shape.maxX = x;
            }
            if (this.shape.minY > y) {
                this.shape.minY = y;
            }
            if (this.shape.maxY < y) {
                this.shape.maxY = y;
            }
        }
        this.lowX = -1;
        this.lowY = -1;
        this.highX = 1;
        this.highY = 1;
    }

    private void applyLayoutS() {
        this.lowX = -8;
        this.lowY = -8;
        this.highX = 8;
        this.highY = 8;
    }

    private void applyLayoutT() {
        this.lowX = -10;
        this.lowY = -10;
        this.highX = 10;
        this.highY = 10;
        this.idleAnim = 11;
        this.source = GameCanvas.spriteSheets[10];
        this.slots = GameCanvas.animationsForSheet10;
    }

    private void configureLever(int recordIndex) {
        this.slots = GameCanvas.animationsForSheet13;
        this.source = GameCanvas.spriteSheets[13];
        this.idleAnim = 0;
        this.walkAnim = 0;
        this.throwAnim = 0;
        this.slots[this.idleAnim].looping = false;
        this.slots[this.idleAnim + 1].looping = false;
        this.slots[this.idleAnim + 2].looping = false;
        this.lowX = -8;
        this.lowY = -8;
        this.highX = 8;
        this.highY = 8;
        this.readStreamValues(recordIndex);
    }

    // Reads the ten stored properties of the given record, in file order.
    private void readStreamValues(int recordIndex) {
        GameCanvas.openRecord(recordIndex);
        GameCanvas.skipField();
        GameCanvas.readToken();
        this.maxHealth = GameCanvas.parseShort(GameCanvas.tokenBuffer);
        GameCanvas.skipField();
        GameCanvas.readToken();
        this.sightRange = GameCanvas.parseShort(GameCanvas.tokenBuffer);
        GameCanvas.skipField();
        GameCanvas.readToken();
        this.meleeRange = GameCanvas.parseShort(GameCanvas.tokenBuffer);
        GameCanvas.skipField();
        GameCanvas.readToken();
        this.chaseTime = GameCanvas.parseShort(GameCanvas.tokenBuffer);
        GameCanvas.skipField();
        GameCanvas.readToken();
        this.attackDelay = GameCanvas.parseShort(GameCanvas.tokenBuffer);
        GameCanvas.skipField();
        GameCanvas.readToken();
        this.moveDelay = GameCanvas.parseShort(GameCanvas.tokenBuffer);
        GameCanvas.skipField();
        GameCanvas.readToken();
        this.panicTime = GameCanvas.parseShort(GameCanvas.tokenBuffer);
        GameCanvas.skipField();
        GameCanvas.readToken();
        this.hitDamage = GameCanvas.parseShort(GameCanvas.tokenBuffer);
        GameCanvas.skipField();
        GameCanvas.readToken();
        this.ignoresBlocking = GameCanvas.parseBoolean(GameCanvas.tokenBuffer);
        GameCanvas.skipField();
        GameCanvas.readToken();
        this.grabChance = GameCanvas.parseShort(GameCanvas.tokenBuffer);
    }
}
