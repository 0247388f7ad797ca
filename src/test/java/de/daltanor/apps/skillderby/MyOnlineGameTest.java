/*
 * Checks the client's frame decoding against a local ServerSocket on port 4455. A hello frame
 * delivered in two reads sets the player's medals, place, code and name, and a frame with a wrong
 * CRC sends the client offline. The frame helper is also used by OnlineTest's extra players.
 */
package de.daltanor.apps.skillderby;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.CRC32;

import standin.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyOnlineGameTest {
    private Device device;

    /** A frame as MyOnlineGame.sendTCPDataToServer builds one: T[0], length, seed, XOR chain, CRC. */
    static byte[] frame(String text) {
        byte[] t = text.getBytes();
        int n = t.length;
        byte[] out = new byte[n + 6];
        out[0] = t[0];
        out[1] = (byte) n;
        byte xor = 0x41;
        out[2] = xor;
        // Byte 0 is the first character as it is, and each later character is XORed with the
        // previous output byte, starting from the seed 0x41. For "t1Anna" (n = 6) this fills bytes
        // 3 to 7 and gives a 12-byte frame; n must fit in one byte.
        for (int i = 1; i < n; i++) out[i + 2] = xor = (byte) (t[i] ^ xor);
        CRC32 crc = new CRC32();
        crc.update(t);
        // The keyed CRC of the plain text is sent as its bytes in the order 2, 3, 1, 0, counted
        // from the lowest.
        long k = crc.getValue() ^ 0x36fc1e7aL;
        out[n + 2] = (byte) (k >> 16);
        out[n + 3] = (byte) (k >> 24);
        out[n + 4] = (byte) (k >> 8);
        out[n + 5] = (byte) k;
        return out;
    }

    @After
    public void tearDown() {
        if (device != null) Play.stop(device);
    }

    @Test
    public void decodesTheServersFramesAndGoesOfflineOnABadCrc() throws Exception {
        try (ServerSocket server = new ServerSocket(4455, 5, InetAddress.getByName(System.getProperty("skillderby.server", "127.0.0.1")))) {
            device = Play.start(false);
            SkillDerby game = (SkillDerby) device.listener();
            server.setSoTimeout(10000);
            Socket client = server.accept();
            OutputStream out = client.getOutputStream();
            byte[] hello = frame("hABCDEFGHIJKL00002a0000050003e800038400032000" + "0005Fritz");
            out.write(hello, 0, 10);                // split across two reads: decoded once whole
            Thread.sleep(600);
            out.write(hello, 10, hello.length - 10);
            assertTrue(device.until(() -> MyOnlineGame.connectionState == MyOnlineGame.connstate.connected, 5000));
            // The six hex digits after the 12-character code, 00002a, give 42 medals, and the next
            // six, 000005, give place 5.
            assertEquals(42, game.ownPlayerMedals);
            assertEquals(5, game.ownTablePlace);
            assertEquals(5, game.ownPlayerPocals);
            assertEquals("ABCDEFGHIJKL", game.settingOwnPlayerCode);
            assertEquals("Fritz", game.getShownPlayername());

            byte[] broken = frame("t1Anna");
            // Flipping one bit of the last CRC byte leaves the text intact but makes the check
            // fail.
            broken[broken.length - 1] ^= 1;
            out.write(broken);
            assertTrue(device.until(() -> MyOnlineGame.connectionState == MyOnlineGame.connstate.offline, 5000));
            client.close();
        }
    }
}
