/*
 * Main window of an image viewer: it builds a media panel, a status bar and menus, and runs image
 * loading and frame stepping on worker threads. main loads the configuration file named by the
 * sakurajima.config system property, passes its Sakurajima child to init, and then shows the
 * window. The Start menu item launches a Reader thread that asks the configured ISource for URLs
 * and fills vecImg, reusing images cached in mapImg under their URL string; Stop interrupts that
 * thread. readThr and aniThr also act as running flags: each start method creates a thread only
 * while its field is null, and each thread clears its field when it finishes.
 */
package jp.co.telranex.volcano;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.media.Format;
import javax.media.Manager;
import javax.media.Processor;
import javax.media.ProcessorModel;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.FileTypeDescriptor;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import jp.co.telranex.util.config.DOMConfiguration;
import jp.co.telranex.util.config.IConfiguration;
import jp.co.telranex.util.log.CmnLogFactory;
import jp.co.telranex.util.log.CmnLogger;
import jp.co.telranex.util.window.StatusBar;
import jp.co.telranex.util.window.WindowUtility;

/**
 * 桜島Viewerのメイン処理<P>
 *
 */
public class Sakurajima2 extends JFrame {
    
    /** ロガーを定義する */
    static final CmnLogger logger = CmnLogFactory.getLogger();

    /** 設定ダイアログ */
    SetupDialog setup;

    /** メニューバー */
    JMenuBar menuBar;
    /** ステータスバー */
    StatusBar status;
    /** ビットマップのベクトル */
    List<Image> vecImg = new ArrayList<>();
    /** ビットマップのマップ */
    Map<String, Image> mapImg = new HashMap<>();
    
    /** 設定情報 */
    Settings set = new Settings();
    
    /** 表示している場合はtrue */
    boolean bShow = false;

    /** 読み込みのワーカースレッド */
    Thread readThr;
    /** アニメーションスレッド */
    Thread aniThr;
    

    /**
     * コンストラクタ。<P>
     */
    public Sakurajima2() {
        
        // タイトルを設定する。
        setTitle("桜島Viewer");
        // サイズを設定する。
        setSize(650, 610);
        // コントロールを作成する。
        createControl();
        // メニューをセットする。
        setMenu();
        
        // ウィンドクローズのリスナーを追加する。
        addWindowListener(new WindowAdapter() {
            /**
             * ウィンドウを閉じる<P>
             * @param e ウィンドウイベント
             */
            public void windowClosing(WindowEvent e) {
                // ウィンドを閉じる。
                closeWindow();
            }
        });
        // 終了ボタンを無効にする。
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }
    
    /**
     * 設定を読み込む。<P>
     * @param config 設定
     * @throws Exception 例外が発生した場合
     */
    public void init(IConfiguration config) throws Exception {
        // Settings is filled first so that the dialog receives an already configured instance;
        // until init runs, setup stays null and the Settings menu item cannot open its dialog.
        set.init(config);
        setup = new SetupDialog(this, set);
    }

    /**
     * ウィンドウを終了する<P>
     */
    private void closeWindow() {
        // ダイアログを表示する。
        String msg = "終了しますか?", title = "確認";
        // Both the window's close button and the Exit menu item end up here; only Yes exits, and
        // No or dismissing the dialog leaves the window open because the default close operation
        // does nothing.
        int nRet = JOptionPane.showConfirmDialog(this, msg, title,
            JOptionPane.YES_NO_OPTION);
        // OKの場合
        if (nRet == JOptionPane.YES_OPTION) {
            // 終了する
            System.exit(0);
        }
    }

    /**
     * 画面のコントロールを設定する。<P>
     */
    protected void createControl() {
        // パネルを作成する。
        JPanel pnl = new JPanel();
        // ボックスレイアウトを設定する。
        pnl.setLayout(new BoxLayout(pnl, BoxLayout.Y_AXIS));

        // This asks the media framework for a processor that is already realized, producing
        // QuickTime output with IMA4 audio and Cinepak video; createRealizedProcessor blocks until
        // the processor is ready or fails.
        try {
            // クイックタイムのオーディオフォーマットを作成する。
            Format[] formats = { new AudioFormat(
                AudioFormat.IMA4),
                // クイックタイムのビデオフォーマットを作成する。
                new VideoFormat(
                VideoFormat.CINEPAK) };

            // ファイルタイプを作成する（クイックタイム）
            FileTypeDescriptor outType = new FileTypeDescriptor(
                FileTypeDescriptor.QUICKTIME);

            // プロセッサーモデルを作成する。
            Processor proc = Manager
                .createRealizedProcessor(new ProcessorModel(formats, outType));
            // The player's visual component and its control panel are added only when the
            // processor has a visual component, so an audio-only result adds nothing here.
            if (proc.getVisualComponent() != null) {
                // ビジュアルコンポーネントを追加する。
                pnl.add(proc.getVisualComponent());
                pnl.add(proc.getControlPanelComponent());
            }
        } catch (Exception ex) {
            // A failure is only printed, so the window still opens with just the status bar in the
            // panel.
            ex.printStackTrace();
        }
        
        // ステータスバーを作成する。
        status = new StatusBar();
        // The status bar always sits below any media components, and Reader writes each newly
        // loaded URL into its field 0.
        pnl.add(status);
        
        // コンテントパネルに追加する。
        getContentPane().add(pnl, BorderLayout.SOUTH);
    }

    /**
     * メニューの設定を行う。<P>
     */
    protected void setMenu() {
        // メニューバーを作成する。
        menuBar = new JMenuBar();
        
        // ファイルメニュー
        JMenu menu = new JMenu("ファイル(F)");
        menu.setMnemonic('F');
        // The File menu is menu index 0; the order in which menus are added fixes the indexes that
        // readEnabled relies on.
        menuBar.add(menu);
        // 設定ダイアログ
        JMenuItem item = new JMenuItem("設定(S)", 'S');
        // アクションリスナーを追加する。
        item.addActionListener(new ActionListener() {
            /**
             * 設定ボタンを処理する。<P>
             * @param e アクション
             */
            public void actionPerformed(ActionEvent e) {
                // This opens the dialog created in init and centres it over the main window.
                setup();
            }
        });
        // メニューに追加する。
        menu.add(item);
        // 終了
        item = new JMenuItem("終了(X)", 'X');
        // アクションリスナーを追加する。
        item.addActionListener(new ActionListener() {
            /**
             * 終了ボタンを処理する。<P>
             * @param e アクション
             */
            public void actionPerformed(ActionEvent e) {
                // ウィンドを閉じる。
                closeWindow();
            }
        });
        // メニューに追加する。
        menu.add(item);
        
        // 取り込みメニュー
        menu = new JMenu("取り込み(I)");
        menu.setMnemonic('I');
        // The Import menu must stay at index 1, with Start as item 0 and Stop as item 1, because
        // readEnabled switches the items by those indexes.
        menuBar.add(menu);
        // 開始
        item = new JMenuItem("開始(S)", 'S');
        // アクションリスナーを追加する。
        item.addActionListener(new ActionListener() {
            /**
             * 開始ボタンを処理する。<P>
             * @param e アクション
             */
            public void actionPerformed(ActionEvent e) {
                // イメージを読み込む。
                readImage();
            }
        });
        // メニューに追加する。
        menu.add(item);
        // 中断
        item = new JMenuItem("中断(B)", 'B');
        // アクションリスナーを追加する。
        item.addActionListener(new ActionListener() {
            /**
             * 中断ボタンを処理する。<P>
             * @param e アクション
             */
            public void actionPerformed(ActionEvent e) {
                // 読み込みを中断する。
                stopRead();
            }
        });
        // 初期状態はボタンは無効とする。
        item.setEnabled(false);
        // メニューに追加する。
        menu.add(item);
        
        // ヘルプメニュー
        menu = new JMenu("ヘルプ(H)");
        menu.setMnemonic('H');
        // Help is added last, at index 2, so it does not shift the Import menu index.
        menuBar.add(menu);
        // 桜島Viewerについて
        item = new JMenuItem("桜島Viewerについて(A)", 'A');
        // アクションリスナーを追加する。
        item.addActionListener(new ActionListener() {
            /**
             * 桜島Viewerのバージョンを表示する。<P>
             * @param e アクション
             */
            public void actionPerformed(ActionEvent e) {
                // バージョンを表示する。
                about();
            }
        });
        // メニューに追加する。
        menu.add(item);
        
        // メニューをセットする。
        setJMenuBar(menuBar);
    }
    
    /**
     * 読み込みを開始する<P>
     */
    protected void readImage() {
        // 読み込みのワーカースレッドが無い場合
        if (readThr == null) {
            // 読み込みのワーカースレッドを実行する。
            readThr = new Thread(new Reader());
            // スレッドを開始する。
            readThr.start();
        }
    }
    
    /**
     * 読み込みを中断する<P>
     */
    protected void stopRead() {
        // 読み込みのワーカースレッドがある場合
        if (readThr != null) {
            // ワーカースレッドを割り込む。
            readThr.interrupt();
        }
    }
    
    /**
     * アニメーションを開始する<P>
     */
    protected void startAnimation() {
        // アニメーションスレッドが無い場合
        if (aniThr == null) {
            // アニメーションスレッドを作成して開始する。
            aniThr = new Thread(new Animation());
            // The Animation thread sets aniThr back to null when it ends, which lets a later call
            // start a new thread.
            aniThr.start();
        }
    }
    
    /**
     * アニメーションを中断する<P>
     */
    protected void stopAnimation() {
        // アニメーションスレッドがある場合
        if (aniThr != null) {
            // アニメーションスレッドを割り込む。
            aniThr.interrupt();
        }
    }

    /**
     * 設定ダイアログを表示する。<P>
     */
    protected void setup() {
        // ダイアログを中央寄せにする。
        WindowUtility.center(this, setup);
        // 設定ダイアログを表示する。
        setup.setVisible(true);
    }
    
    /**
     * ビットマップを表示する。<P>
     * @param idx ビットマップのインデックス
     */
    protected void showImage(int idx) {
        // インデックス以上あれば
        if (vecImg.size() > idx) {
            // 表示中を表す。
            bShow = true;
        }
    }

    /**
     * 桜島Viewerのバージョンを表示する。<P>
     */
    protected void about() {
        // バージョンのダイアログを表示する。
        new AboutDialog(this).show();
    }
    
    /**
     * 読み込みのワーカースレッドクラス<P>
     * 
     *
     */
    class Reader implements Runnable {
        /**
         * 読み込みを実行する。<P>
         */
        public void run() {
            // 読み込みのボタンを無効にする。
            readEnabled(true);

            // Errors are caught inside the loop so that the lines after the try still clear
            // readThr and re-enable Start once the run ends.
            try {
                // 読み込みソースを取得する。
                ISource src = set.getSource();
                // The URL from Settings replaces whatever the source got from its own init, and a
                // malformed string throws here and is reported by the error dialog.
                src.setUrl(new URL(set.getUrl()));
                
                // ビットマップのベクターをクリアする。
                vecImg.clear();

                // num counts images added in this run, so it equals the vecImg index of the next
                // image. The loop checks the interrupt flag only before each URL, so Stop takes
                // effect once the current read has finished.
                int num = 0;
                // ファイルリストを取得する。
                List<URL> list = src.listURL();
                // ループする。
                for (int i = 0; i < list.size()
                    && !Thread.currentThread().isInterrupted(); i++) {

                    // ファイル名を取得する。
                    URL file = list.get(i);

                    // ビットマップがマップに存在する場合
                    BufferedImage img = (BufferedImage) mapImg.get(file.toString());
                    // mapImg survives between runs, so reading the same list again does not
                    // download it a second time; the cast holds because only ImageIO results are
                    // stored in the map.
                    if (img != null) {
                        // ベクターに追加する。
                        vecImg.add(img);
                        // A cached image is appended and counted, but it neither updates the
                        // status bar nor calls showImage.
                        num++;
                    // ビットマップがマップにない場合
                    } else {
                        // イメージを読み込む。
                        img = ImageIO.read(file);
                        // イメージがある場合
                        if (img != null) {
                            // ベクターに追加する。
                            vecImg.add(img);
                            // マップに追加する。
                            mapImg.put(file.toString(), img);
                            // ステータスバーに表示する。
                            status.setText(0, file.toString());
                            // 表示していない場合
                            if (!bShow) {
                                // ビットマップを表示する。
                                showImage(num);
                            }
                            // num grows only when an image was decoded, so URLs that are not
                            // images leave no gaps in the vecImg indexes.
                            num++;
                        }
                    }
                }
            } catch (Exception ex) {
                // A single URL that throws ends the whole run, while the images already loaded
                // stay in vecImg and mapImg.
                ex.printStackTrace();
                // エラーダイアログを表示する。
                JOptionPane.showMessageDialog(null, "Error occurred.\n" + ex,
                    "Error", JOptionPane.ERROR_MESSAGE);
            }
            
            // 読み込みのワーカースレッドをnullにする。
            readThr = null;
            // 読み込みのボタンを有効にする。
            readEnabled(false);
        }
    }

    /**
     * 読み込みを有効・無効にする。
     * @param en 有効にする場合はtrue
     */
    private void readEnabled(boolean en) {
        // ボタンを無効にする。
        menuBar.getMenu(1).getItem(0).setEnabled(!en);
        // readEnabled(true) means a read is running, so Start is disabled and Stop is enabled;
        // readEnabled(false) reverses both.
        menuBar.getMenu(1).getItem(1).setEnabled(en);
    }

    /**
     * アニメーションのワーカースレッドクラス<P>
     * 
     *
     */
    class Animation implements Runnable {
        /**
         * アニメーションを実行する。<P>
         */
        public void run() {
            // Each pass shows the image at the saved position, then moves the position by the
            // direction and sleeps for the interval.
            try {
                // ループする。
                while (!Thread.currentThread().isInterrupted()) {
                    // 位置を取得する。
                    int pos = set.getPosition();
                    // ビットマップを表示する。
                    showImage(pos);
                    // bFlag is set when the next step would pass either end of the list, which
                    // ends the loop.
                    boolean bFlag = false;
                    // With direction 1 and five images, position 3 moves to 4, and at 4 the check
                    // 4 + 1 >= 5 stops the loop. A direction of 0 never stops by itself and
                    // repeats the same index until the thread is interrupted.
                    if (set.getDirection() > 0) {
                        // 画像数を超えている場合は終了する。
                        if (pos + 1 >= vecImg.size()) {
                            bFlag = true;
                        }
                    } else if (set.getDirection() < 0) {
                        // 先頭に達している場合は終了する。
                        if (pos == 0) {
                            // Going backwards, position 0 is shown once and then the loop ends, so
                            // the position never goes below 0 when the step is -1.
                            bFlag = true;
                        }
                    }
                    // 終了する場合はループを抜ける。
                    if (bFlag) {
                        break;
                    }
                    // 位置を移動する。
                    pos += set.getDirection();
                    // 位置を保存する。
                    set.setPosition(pos);

                    // 指定時間分休止する。
                    try {
                        // The interval comes from Settings in milliseconds, and the position has
                        // already been saved there, so a later animation resumes where this one
                        // stopped.
                        Thread.sleep(set.getInterval());
                    } catch (InterruptedException iex) {
                        // An interrupt during sleep clears the flag and throws, so the while
                        // condition alone would not notice it; the loop has to break here.
                        break;
                    }
                }
            } catch (Exception ex) {
                // Any other exception also ends the animation, and the line after it still clears
                // aniThr.
                ex.printStackTrace();
            }

            // アニメーションスレッドをnullにする。
            aniThr = null;
        }
    }
    
    public static void main(String[] argv) {
        // ルック＆フィールを設定する。
        try {
            // The system look and feel is set before any Swing component is created so that the
            // whole window uses it; a failure is only written to standard error.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception exc) {
            System.err.println("Error loading L&F: " + exc);
        }
        // Throwable is caught so that any startup failure, including an Error, is logged, shown in
        // a dialog and ends the process.
        try {
            // 桜島Viewerを作成する。
            Sakurajima2 win = new Sakurajima2();
            // 設定ファイルを読み込む。
            String file = System.getProperty("sakurajima.config");
            // The root of the configuration file must contain a Sakurajima child, which becomes
            // the configuration that init and Settings read.
            win.init(new DOMConfiguration(file).getChild("Sakurajima"));
            // メインウィンドの表示をする。
            win.setVisible(true);
            // メインウィンドを手前に表示する。
            win.toFront();
        } catch (Throwable ex) {
            // エラーログを出力する。
            logger.error(Sakurajima2.class, "initialize error", ex);
            // エラーダイアログを表示する。
            JOptionPane.showMessageDialog(null, "Error occurred.\n" + ex,
                "Error", JOptionPane.ERROR_MESSAGE);
            // Exit status 9 marks a startup failure, separate from the status 0 that closeWindow
            // uses for a normal exit.
            System.exit(9);
        }
    }
}
