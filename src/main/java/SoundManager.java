/*
 * Plays sound effects and music through MMAPI players cached in a seven-slot array. loadAll
 * creates the array and tries to load every slot. play and playSwitch load a slot on demand if it
 * is still empty, call stopCurrent, start the requested player and record it in currentIndex.
 * currentIndex and requestedIndex are shared with stopCurrent, which frees the running player only
 * when a different slot was requested. play drops requests that arrive within 100 ms of the last
 * accepted one, while playSwitch waits out the rest of that 100 ms gap. stopAll stops and frees
 * every loaded player.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// statische klasse die audio ophaalt en afspeelt

public final class SoundManager {
    /**
     * Slot of the player most recently started, or -1 when there is none; stopCurrent and stopAll
     * set it back to -1 once they have freed that player.
     */
    public static int currentIndex = -1;
    /**
     * Set just before stopCurrent runs, so stopCurrent can compare it with currentIndex and keep
     * the player's resources when the same slot is being replayed.
     */
    public static int requestedIndex;
    public static Player[] players = null;

    /**
     * Time in ms of the last accepted request; -1 means no request yet, which lets the first one
     * through without any waiting.
     */
    public static long lastPlayTime = -1;


    // negeert aanvragen binnen 100 ms na de vorige
    public static void play(int index) {
        long currentTime = System.currentTimeMillis();

        // Example: a request at 1050 ms after one at 1000 ms gives a gap of 50, so it is dropped
        // silently; a request at 1100 ms passes.
        if (lastPlayTime == -1 || (currentTime - lastPlayTime) >= 100) {
            lastPlayTime = System.currentTimeMillis();

            try {
                if (players[index] == null) {
                    loadPlayer(index);
                }
                if (players[index] != null) {

                    requestedIndex = index;
                    stopCurrent();
                    players[index].start();


                    currentIndex = index;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    }

    // wacht tot er 100 ms verstreken zijn sinds de vorige aanvraag
    public static void playSwitch(int index) {
        if (lastPlayTime != -1) {
            long currentTime = System.currentTimeMillis();
            // Busy-waits instead of dropping the request, so the calling thread blocks for the
            // rest of the gap; after a request at 1000 ms, a call at 1040 ms spins for about 60
            // ms.
            while ((currentTime - lastPlayTime) < 100) {
                currentTime = System.currentTimeMillis();
            }
        }
        lastPlayTime = System.currentTimeMillis() ;

        try {
            // haal indien nodig de speler van de lijst
            if (players[index] == null) {
                loadPlayer(index);
            }
            if (players[index] != null) {
                requestedIndex = index;
                // Replaying the slot that is already current skips the stop and starts that same
                // player again.
                if (requestedIndex != currentIndex) {
                    stopCurrent();
                }
                players[index].start();

                currentIndex = index;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }



    }

    // stopt de lopende speler; geeft hem enkel vrij als een andere gevraagd werd
    private static void stopCurrent() {
        if (currentIndex != -1) {
            try {

                // The stop always runs, but deallocate only runs when another slot was requested,
                // so a replayed slot keeps its realized player. Any exception is swallowed so that
                // the new player still gets started.
                players[currentIndex].stop();
                if (requestedIndex != currentIndex) {
                    players[currentIndex].deallocate();
                    currentIndex = -1;
                }
            } catch (Exception e) {
            }
        }
    }

    public static void stopAll() {
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    try {

                        // stop and deallocate have separate try blocks, so a failed stop still
                        // lets deallocate run, and one bad player does not end the loop.
                        players[i].stop();

                    } catch (Exception e) {
                    }
                    try {
                        players[i].deallocate();
                    } catch (Exception ex) {
                    }
                }
            }
            currentIndex = -1;
        }
    }

    public static void vibrate() {
        // Needs HarryMidlet.instance to be set, which happens in the midlet's constructor.
        Display.getDisplay(HarryMidlet.instance).vibrate(200);
    }



    private static void loadPlayer(int index) {
        // An index without a case keeps the empty name, and the check below then skips loading, so
        // that slot stays null.
        String fileName = "";
        // Slots 0 to 3 are AMR clips and slots 4 to 6 are MIDI; the flag picks the content type
        // passed to createPlayer.
        boolean isMidi = true;
        switch (index) {

            case 0:
                isMidi = false;
                fileName = "spellcollision.amr";
                break;

            case 1:
                isMidi = false;
                fileName = "wandverygood.amr";
                break;
            case 2:
                isMidi = false;
                fileName = "cauldron_splash.amr";
                break;
            case 3:
                isMidi = false;
                fileName = "door_open.amr";
                break;
            case 4:
                fileName = "defeat.mid";
                break;

            case 5:
                fileName = "mainmenu.mid";
                break;

            case 6:
                fileName = "victory.mid";
                break;



        }
        if ((fileName).compareTo("") != 0) {
            // creer player voor index uit de resources
            InputStream in = null;
            try {
                in = "a".getClass().getResourceAsStream("/" + fileName);
                if ( isMidi) {
                    players[index] = Manager.createPlayer( in , "audio/midi");
                }
                else {
                    players[index] = Manager.createPlayer( in , "audio/amr");
                }

                // Realizing the player at load time means later start calls do not have to do it.
                players[index].realize();

            } catch (Exception e) {
                // A failed load leaves the slot null, so play and playSwitch try loading it again
                // on the next request. The stream and any half-made player are closed first.
                try {
                    if (players[index] != null) {
                        players[index].close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception ex) {
                }
                players[index] = null;
            }
        }
    }

    public static void loadAll() {
        // The size of 7 matches the indices 0 to 6 that loadPlayer knows; play and playSwitch
        // index straight into this array.
        players = new Player[7];
        for (int i = 0; i < 7; i++) {


            loadPlayer(i);
        }
    }

}
