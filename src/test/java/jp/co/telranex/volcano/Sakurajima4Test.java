/*
 * Checks that Sakurajima4's movie output writes only the range marked with Start and End. After
 * five images are read, the slider marks images 1 to 3. The third item of the first menu writes
 * movie.mov, and the file is parsed with JpegImagesToMovieTest.frames until its index appears.
 */
package jp.co.telranex.volcano;

import static jp.co.telranex.volcano.WindowTestHelper.choose;
import static jp.co.telranex.volcano.WindowTestHelper.click;
import static jp.co.telranex.volcano.WindowTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sakurajima4 の動画出力のテスト<P>
 */
public class Sakurajima4Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** 読んだ後に先頭の画像を表示し、動画出力は Start と End の範囲の画像だけを書く */
    @Test(timeout = 60000)
    public void movieHoldsTheMarkedRange() throws Exception {
        File dir = WindowTestHelper.images(tmp.newFolder("images"), 5);
        Sakurajima4 win = WindowTestHelper.start(Sakurajima4.class,
            WindowTestHelper.settings(tmp.getRoot(), "FileSource", dir.toURI().toString()));
        click(win.menuBar.getMenu(1).getItem(0));
        waitFor(() -> win.vecImg.size() == 5 && win.readThr == null);
        // After the read, the first image must be the one on display.
        assertSame(win.vecImg.get(0), win.imgPnl.img);

        SwingUtilities.invokeAndWait(() -> {
            // Marks run on the event thread: Start at 1 and End at 3 cover three images.
            win.slider.setValue(1);
            win.btnStart.doClick();
            win.slider.setValue(3);
            win.btnEnd.doClick();
        });
        File file = new File(tmp.getRoot(), "movie.mov");
        click(win.menuBar.getMenu(0).getItem(2));
        choose(file);
        int[] frames = new int[3];
        // The movie is written in the background, so the file is polled; parse errors on a
        // half-written file are ignored, and frames[0] stays 0 until stsz can be read.
        waitFor(() -> {
            try {
                System.arraycopy(JpegImagesToMovieTest.frames(file), 0, frames, 0, 3);
            } catch (Exception ex) {
            }
            return frames[0] > 0;
        });
        assertEquals(3, frames[0]);
        // 3 frames spanning 0.3 s means 10 frames per second.
        assertEquals(0.3, (double) frames[1] / frames[2], 0.001);
        win.dispose();
    }
}
