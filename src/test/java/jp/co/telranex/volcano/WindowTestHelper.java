/*
 * Test helpers for Swing windows. They write coloured PNG images and a settings XML into a folder,
 * then launch a JFrame subclass through its static main with the system property sakurajima.config
 * pointing at that file. They also drive the open windows. waitFor is the polling core that find
 * and choose use to wait for components. click and choose only queue their work on the event
 * thread and return at once, so callers must wait for any effect they check.
 */
package jp.co.telranex.volcano;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * ウィンドウのテストの共通処理<P>
 */
class WindowTestHelper {

    /**
     * 色の違う画像をフォルダに書く。<P>
     * @param dir フォルダ
     * @param n 枚数
     * @return フォルダ
     */
    static File images(File dir, int n) throws Exception {
        dir.mkdirs();
        for (int i = 0; i < n; i++) {
            BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            Graphics gr = img.getGraphics();
            // Image i gets red i*40 and green 255-i*40, e.g. i=2 gives (80,175,128); Color needs
            // each part within 0..255, so n above 7 makes the constructor throw at i=7.
            gr.setColor(new Color(i * 40, 255 - i * 40, 128));
            gr.fillRect(0, 0, 64, 48);
            gr.dispose();
            ImageIO.write(img, "png", new File(dir, "img" + i + ".png"));
        }
        return dir;
    }

    /**
     * 設定ファイルを書く。<P>
     * @param dir フォルダ
     * @param source ソースのクラス名
     * @param url ソースのURL
     * @return 設定ファイルのパス
     */
    static String settings(File dir, String source, String url) throws Exception {
        File file = new File(dir, "sakurajima.xml");
        // The size 64x48 matches the images written above; source and url are put inside
        // single-quoted attributes as given, so they must not contain a quote.
        Files.writeString(file.toPath(), "<Sakurajima width='64' height='48' frameRate='10' reader='2'>"
            + "<Source class='jp.co.telranex.volcano." + source + "' url='" + url + "'/></Sakurajima>");
        return file.getPath();
    }

    /**
     * main で起動したウィンドウを返す。<P>
     * @param cls ウィンドウのクラス
     * @param config 設定ファイル
     * @return ウィンドウ
     */
    static <T extends JFrame> T start(Class<T> cls, String config) throws Exception {
        System.setProperty("sakurajima.config", config);
        // The frames from before main are noted so that a window left open by an earlier test is
        // not returned.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        cls.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        for (Frame f : Frame.getFrames()) {
            // The frame must already exist when main returns; otherwise this throws "no window".
            if (cls.isInstance(f) && !before.contains(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError("no window");
    }

    /**
     * 条件が成り立つまで待つ。<P>
     * @param cond 条件
     */
    static void waitFor(BooleanSupplier cond) throws Exception {
        // The deadline is 20 seconds, with a check every 20 ms on the calling thread.
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * ボタンかメニューの項目をイベントスレッドで押す。<P>
     * @param button ボタン
     */
    static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * 表示されたウィンドウの中のコンポーネントを待って返す。<P>
     * @param type コンポーネントのクラス
     * @return コンポーネント
     */
    static <T extends Component> T find(Class<T> type) throws Exception {
        // The one-element array lets the lambda pass out its match, since captured locals must be
        // effectively final.
        Object[] found = new Object[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // Only showing windows are searched, and the first match wins.
                if (w.isShowing() && (found[0] = find(w, type)) != null) {
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
    }

    /**
     * コンテナの中のコンポーネントを探す。<P>
     */
    static Component find(Component c, Class<?> type) {
        // The search is depth-first and tests the component itself before its children.
        if (type.isInstance(c)) {
            return c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                Component ret = find(child, type);
                if (ret != null) {
                    return ret;
                }
            }
        }
        return null;
    }

    /**
     * ファイル選択のダイアログでファイルを選ぶ。<P>
     * @param file ファイル
     */
    static void choose(File file) throws Exception {
        JFileChooser ch = find(JFileChooser.class);
        // Approving on the event thread closes the dialog as if the user had pressed the approve
        // button.
        SwingUtilities.invokeLater(() -> {
            ch.setSelectedFile(file);
            ch.approveSelection();
        });
    }
}
