/*
 * Plays background music: loadPlayers builds three MIDI players from 1.mid, 2.mid and 3.mid and
 * realizes them. run then polls pendingTrack every 5 ms; when a request arrives it stops the
 * current track, prefetches and starts the requested one with loop count 1, records it as current
 * and clears the request. Tracks are numbered from 1 and 0 means none. The MIDlet reference is
 * static and set by the constructor, so the constructor must run before loadPlayers.
 */
package unnamed;

import AS.GameMIDlet;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer implements Runnable{
    private static GameMIDlet midlet;
    public Thread thread;
    public static int pendingTrack = 0;
    private static int currentTrack = 0;
    private static Player[] players;

    public SoundPlayer(GameMIDlet midlet){
        this.midlet = midlet;
    }

    public static void loadPlayers(){
        players = new Player[3];
        try{
            players[0] = Manager.createPlayer(new ByteArrayInputStream(GameUtils.readResource("1.mid", midlet)),"audio/midi");
        }catch (Exception e) { }
        try{
            players[1] = Manager.createPlayer(new ByteArrayInputStream(GameUtils.readResource("2.mid", midlet)),"audio/midi");
        }catch (Exception e) { }
        try{
            players[2] = Manager.createPlayer(new ByteArrayInputStream(GameUtils.readResource("3.mid", midlet)),"audio/midi");
        }catch (Exception e) { }
        // All three realize calls share one try, so a failure on one skips those after it.
        try{
            players[0].realize();
            players[1].realize();
            players[2].realize();
        }catch (Exception e) { }
    }

    public void run() {
        while (true) {
            if (pendingTrack != 0) {
                if (currentTrack != 0) {
                    try { players[currentTrack - 1].stop(); } 
                    catch (Exception e) { }
                }
                try {
                    players[pendingTrack - 1].prefetch();
                    players[pendingTrack - 1].setLoopCount(1);
                    players[pendingTrack - 1].start();
                } 
                catch (Exception e) { }
                // Recorded even if start threw, so the next request still tries to stop this
                // player.
                currentTrack = pendingTrack;
                pendingTrack = 0;
            }
            try {
                thread.sleep(5);
                thread.yield();
            } 
            catch (Exception e) { }
        }
    }
}
