/*
 * Tests the Sakurajima window after each setup has read five generated images. It covers the
 * playback buttons and the slider, Start and End marks with their coloured slider labels, File >
 * New, and reading a folder that holds many non-image files. State is checked through the window's
 * fields: vecImg holds the images, imgPnl.img the one on display, readThr and aniThr are null when
 * no read or playback is running, and nStart and nEnd hold the marks.
 */
package jp.co.telranex.volcano;

import static jp.co.telranex.volcano.WindowTestHelper.click;
import static jp.co.telranex.volcano.WindowTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sakurajima の取り込み、再生、マーク、出力、新規作成のテスト<P>
 */
public class SakurajimaTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** ウィンドウ */
    Sakurajima win;

    /** 5枚の画像のフォルダを設定ファイルで起動し、取り込み > 開始 で読む */
    @Before
    public void readFiveImages() throws Exception {
        File dir = WindowTestHelper.images(tmp.newFolder("images"), 5);
        win = WindowTestHelper.start(Sakurajima.class,
            WindowTestHelper.settings(tmp.getRoot(), "FileSource", dir.toURI().toString()));
        click(win.menuBar.getMenu(1).getItem(0));
        // Each test starts only after all five images are stored and the reader thread has ended.
        waitFor(() -> win.vecImg.size() == 5 && win.readThr == null);
    }

    @After
    public void close() {
        win.dispose();
    }

    /** 読んだ後に先頭の画像を表示し、再生は先頭と最後の画像で止まる */
    @Test
    public void readShowsTheFirstImageAndPlayStopsAtTheEnds() throws Exception {
        // Five images give the slider the range 0 to 4.
        assertEquals(4, win.slider.getMaximum());
        assertSame(win.vecImg.get(0), win.imgPnl.img);

        // >| は最後の画像
        click(win.btnFwd2);
        // >| jumps to index 4 at once, with no playback thread involved.
        waitFor(() -> win.slider.getValue() == 4);
        assertSame(win.vecImg.get(4), win.imgPnl.img);

        // < は先頭まで戻って止まる
        click(win.btnRew1);
        waitFor(() -> win.aniThr == null && win.slider.getValue() == 0);
        assertSame(win.vecImg.get(0), win.imgPnl.img);

        // > は最後まで進んで止まる
        click(win.btnFwd1);
        waitFor(() -> win.aniThr == null && win.slider.getValue() == 4);
        assertSame(win.vecImg.get(4), win.imgPnl.img);

        // |< は先頭、スライダは画像 N
        click(win.btnRew2);
        waitFor(() -> win.slider.getValue() == 0);
        // Moving the slider directly must show the matching image.
        SwingUtilities.invokeAndWait(() -> win.slider.setValue(2));
        assertSame(win.vecImg.get(2), win.imgPnl.img);

        // □ は再生を止める
        SwingUtilities.invokeAndWait(() -> {
            // Stop is pressed in the same event task that starts forward playback from 0, so
            // playback must end before it reaches index 4.
            win.btnRew2.doClick();
            win.btnFwd1.doClick();
            win.btnStop.doClick();
        });
        waitFor(() -> win.aniThr == null);
        assertTrue(win.slider.getValue() < 4);
    }

    /** 画像でないファイルの多いフォルダも、読込中に表示しながら最後まで読む */
    @Test
    public void readsAFolderOfManyOtherFiles() throws Exception {
        File dir = WindowTestHelper.images(tmp.newFolder("many"), 5);
        // A thousand text files around five images check that reading completes through many
        // non-images.
        for (int i = 0; i < 1000; i++) {
            Files.writeString(new File(dir, "notes" + i + ".txt").toPath(), "not an image");
        }
        win.set.setUrl(dir.toURI().toString());
        win.set.setReader(20);
        // File > New and then a read run in one event task, using the new URL and a reader value
        // of 20.
        SwingUtilities.invokeAndWait(() -> {
            win.menuBar.getMenu(0).getItem(0).doClick();
            win.menuBar.getMenu(1).getItem(0).doClick();
        });
        waitFor(() -> win.readThr == null);
        assertEquals(5, win.vecImg.size());
    }

    /** Start/End で範囲に印を付け、Claer で消す。新規作成で空になる */
    @Test
    public void marksAndNew() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            win.slider.setValue(1);
            win.btnStart.doClick();
            win.slider.setValue(3);
            win.btnEnd.doClick();
        });
        assertEquals(1, win.nStart);
        assertEquals(3, win.nEnd);
        // The Start mark's label is blue and the End mark's is red.
        assertEquals(Color.blue, ((JLabel) win.slider.getLabelTable().get(1)).getForeground());
        assertEquals(Color.red, ((JLabel) win.slider.getLabelTable().get(3)).getForeground());
        // Clear must reset both marks to -1 and empty the label table.
        SwingUtilities.invokeAndWait(() -> win.btnClear.doClick());
        assertEquals(-1, win.nStart);
        assertEquals(-1, win.nEnd);
        assertTrue(win.slider.getLabelTable().isEmpty());

        // ファイル > 新規作成
        SwingUtilities.invokeAndWait(() -> win.menuBar.getMenu(0).getItem(0).doClick());
        // New must empty the images, shrink the slider to 0 and clear the display.
        assertEquals(0, win.vecImg.size());
        assertEquals(0, win.slider.getMaximum());
        assertNull(win.imgPnl.img);
    }
}
