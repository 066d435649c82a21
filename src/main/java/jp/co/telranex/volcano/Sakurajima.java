/*
 * A Swing viewer that gets a list of image URLs from a configured source and reads them on
 * parallel worker threads into a URL-keyed sorted map. The user steps through the images, or
 * animates them, with a slider. ReaderController limits how many Reader threads run at once. When
 * they finish, it rebuilds vecImg from the non-null map entries in key order. Slider position,
 * animation and the start/end marks all index into that key order, while the shared Settings
 * object holds position, direction and frame rate. Output either writes each loaded image as JPEG
 * into a chosen directory or passes the marked range of vecImg to JpegImagesToMovie.
 */
package jp.co.telranex.volcano;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.media.MediaLocator;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.co.telranex.util.config.DOMConfiguration;
import jp.co.telranex.util.config.IConfiguration;
import jp.co.telranex.util.log.CmnLogFactory;
import jp.co.telranex.util.log.CmnLogger;
import jp.co.telranex.util.window.StatusBar;
import jp.co.telranex.util.window.WindowUtility;

/**
 * The fields below are shared between the event thread and the reader, animation and output
 * threads; every iteration over mapImg is done while holding its lock.
 */
public class Sakurajima extends JFrame {
	static final CmnLogger logger = CmnLogFactory.getLogger();
	// 設定
	SetupDialog setup;
	// アバウト
	AboutDialog about;
	// メニュー
	JMenuBar menuBar;

	// Imageパネル
	ImagePanel imgPnl = new ImagePanel();

	// ステータスバー
	StatusBar status;

	// スライダ
	JSlider slider;

	// ボタン
	JButton btnRew2;
	JButton btnRew1;
	JButton btnStop;
	JButton btnFwd1;
	JButton btnFwd2;
	JButton btnStart;
	JButton btnEnd;
	JButton btnClear;

	// 取り込み進捗
	ProgressMonitor progress;

	// 桁
	DecimalFormat df = new DecimalFormat("0%");

	// URLリスト
	List<URL> listUrl;

	// 画像リスト
	List<Image> vecImg = new Vector<Image>();

	// 画像マップ
	Map<String, Image> mapImg = Collections
			.synchronizedMap(new TreeMap<String, Image>());
	/**
	 * Highest list index whose image was loaded, or found already loaded, in the current read run;
	 * forward2 jumps to it and a forward animation stops there.
	 */
	int lastIndex = 0;

	// 設定(共通)
	Settings set = new Settings();

	// 画像表示フラグ
	boolean bShow = false;

	// 開始・終始インデックス
	int nStart = -1;
	/**
	 * Slider positions of the start and end marks, with -1 meaning unset; MovieThread also uses
	 * them to limit which vecImg entries become frames.
	 */
	int nEnd = -1;

	// スライダのマークラベル
	Dictionary<Integer, JLabel> dicMark = new Hashtable<Integer, JLabel>();

	// write thread
	Thread writeThr;

	// read thread
	Thread readThr;

	// animation thread
	Thread aniThr;

	/** 初期化 */
	public Sakurajima() {
		// タイトル・サイズ
		setTitle("桜島Viewer");
		setSize(650, 630);

		// メイン
		createControl();

		// メニュー
		setMenu();

		// ウィンドウアダプタ
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeWindow();
			}
		});
		// Closing goes only through closeWindow so the user is asked first; with
		// DO_NOTHING_ON_CLOSE, a "No" answer leaves the window open.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}

	/** 設定読み込み */
	public void init(IConfiguration config) throws Exception {
		// Must run before the settings or about menu items are used, because both dialogs are
		// created here from the loaded settings and the constructor leaves them null.
		set.init(config);
		setup = new SetupDialog(this, set);
		about = new AboutDialog(this);
	}

	/** 閉じる */
	private void closeWindow() {
		String msg = "終了しますか?";
		String title = "確認";
		int nRet = JOptionPane.showConfirmDialog(this, msg, title,
				JOptionPane.YES_NO_OPTION);
		if (nRet == JOptionPane.YES_OPTION) {
			// Exits the whole JVM, which also ends any running reader, animation or output thread.
			System.exit(0);
		}
	}

	/** メインコントロール */
	protected void createControl() {
		// 表示パネル
		getContentPane().add(imgPnl, BorderLayout.CENTER);

		// コントローラ
		JPanel pnl = new JPanel();
		pnl.setLayout(new BoxLayout(pnl, BoxLayout.Y_AXIS));

		// スライダ
		slider = new JSlider(0, 0);
		// Minor ticks every 5 positions and major every 60; the range starts at 0..0 and grows as
		// images are read.
		slider.setMajorTickSpacing(60);
		slider.setMinorTickSpacing(5);
		slider.setPaintTicks(true);
		slider.addChangeListener(new SliderListener());
		pnl.add(slider, BorderLayout.CENTER);

		// ボタン
		JPanel btnPnl = new JPanel();
		btnPnl.setLayout(new BoxLayout(btnPnl, BoxLayout.X_AXIS));

		// |<
		btnRew2 = new JButton("|<");
		btnRew2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				rewind2(ev);
			}
		});
		btnPnl.add(btnRew2);

		// <
		btnRew1 = new JButton("<");
		btnRew1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// Direction -1 makes Animation step back until position 0; if an animation is
				// already running, startAnimation returns early and the running loop picks up the
				// new direction on its next step.
				set.setDirection(-1);
				startAnimation();
			}
		});
		btnPnl.add(btnRew1);

		// Stop
		btnStop = new JButton("□");
		btnStop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				stopAnimation();
			}
		});
		btnPnl.add(btnStop);

		// >
		btnFwd1 = new JButton(">");
		btnFwd1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				set.setDirection(1);
				startAnimation();
			}
		});
		btnPnl.add(btnFwd1);

		// >|
		btnFwd2 = new JButton(">|");
		btnFwd2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				forward2(ev);
			}
		});
		btnPnl.add(btnFwd2);

		// Start
		btnStart = new JButton("Start");
		btnStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				startMark(ev);
			}
		});
		btnPnl.add(btnStart);

		// End
		btnEnd = new JButton("End");
		btnEnd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				endMark(ev);
			}
		});
		btnPnl.add(btnEnd);

		// クリア
		btnClear = new JButton("Claer");
		btnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				clearMark(ev);
			}
		});
		btnPnl.add(btnClear);

		// 追加
		pnl.add(btnPnl);

		// ステータスバー
		status = new StatusBar();
		pnl.add(status);

		// 追加
		getContentPane().add(pnl, BorderLayout.SOUTH);
	}

	protected void rewind2(ActionEvent ev) {
		 slider.setValue(0);
		 slider.repaint();
	}

	protected void forward2(ActionEvent ev) {
		// While lastIndex is 0, no index past the first has been recorded, so the slider is left
		// where it is.
		if (lastIndex > 0) {
			slider.setValue(lastIndex);
			slider.repaint();
		}
	}

	/** スタートマーク */
	protected void startMark(ActionEvent ev) {
		// Keeps the current end mark, clears both, then repaints with the start at the current
		// position; e.g. with the end at 40 and position 10, the marks become 10 and 40.
		int end = nEnd;
		clearMark();
		paintMark(set.getPosition(), end);
	}

	/** エンドマーク */
	protected void endMark(ActionEvent ev) {
		int start = nStart;
		clearMark();
		paintMark(start, set.getPosition());
	}

	/** マーククリア */
	protected void clearMark(ActionEvent ev) {
		clearMark();
		paintMark(-1, -1);
	}

	/** マーククリア */
	protected void clearMark() {
		// Removes only the labels stored under the current marks, which are the only entries in
		// dicMark; this must run before nStart/nEnd are overwritten, or the old labels would stay
		// on the slider.
		if (nStart >= 0) {
			dicMark.remove(nStart);
			nStart = -1;
		}
		if (nEnd >= 0) {
			dicMark.remove(nEnd);
			nEnd = -1;
		}
	}

	/** マークペイント */
	protected void paintMark(int start, int end) {
		nStart = start;
		nEnd = end;
		// Blue marks the start and red the end; if both are at the same position, the red label
		// replaces the blue one because they share the key.
		if (nStart >= 0) {
			JLabel lbl1 = new JLabel("▲");
			lbl1.setForeground(Color.blue);
			dicMark.put(nStart, lbl1);
		}
		if (nEnd >= 0) {
			JLabel lbl2 = new JLabel("▲");
			lbl2.setForeground(Color.red);
			dicMark.put(nEnd, lbl2);
		}
		// The same Hashtable is passed after every change, and with both marks at -1 it is empty,
		// so no labels are drawn.
		slider.setLabelTable(dicMark);
		slider.setPaintLabels(true);
		slider.repaint();
	}

	/** メニューバー */
	protected void setMenu() {
		// バー
		menuBar = new JMenuBar();

		// ファイル
		JMenu menu = new JMenu("ファイル(F)");
		menu.setMnemonic('F');
		menuBar.add(menu);

		// 新規作成
		JMenuItem item = new JMenuItem("新規作成(N)", 'N');
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clear();
			}
		});
		menu.add(item);

		// 出力(O)
		item = new JMenuItem("出力(O)", 'O');
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				writeFile();
			}
		});
		menu.add(item);

		// 動画出力(M)
		item = new JMenuItem("動画出力(M)", 'M');
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				writeMovie();
			}
		});
		menu.add(item);
		menu.addSeparator();

		// 設定
		item = new JMenuItem("設定(S)", 'S');
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setup();
			}
		});
		menu.add(item);

		// 終了(X)
		item = new JMenuItem("終了(X)", 'X');
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeWindow();
			}
		});
		menu.add(item);

		// 取り込み
		menu = new JMenu("取り込み(I)");
		menu.setMnemonic('I');
		menuBar.add(menu);

		// 取り込み(S)
		item = new JMenuItem("開始(S)", 'S');
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				readImage();
			}
		});
		menu.add(item);

		// 中断(B)
		item = new JMenuItem("中断(B)", 'B');
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopRead();
			}
		});
		// readEnabled relies on this order: the import menu is at index 1, its start item at 0 and
		// this stop item at 1, which stays disabled until a read begins.
		item.setEnabled(false);
		menu.add(item);

		// ヘルプ
		menu = new JMenu("ヘルプ(H)");
		menu.setMnemonic('H');
		menuBar.add(menu);

		// ヘルプ(バージョン)
		item = new JMenuItem("桜島Viewerについて(A)", 'A');
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				about();
			}
		});
		menu.add(item);

		setJMenuBar(menuBar);
	}

	/** リスト・マップ初期化 */
	protected void clear() {
		// Resets images, position and display; bShow false lets the next read show the first image
		// it reaches. A running reader is not stopped.
		vecImg.clear();
		mapImg.clear();
		set.setPosition(0);
		bShow = false;
		slider.setMaximum(0);
		status.setText(0, "");
		imgPnl.setImage(null);
		imgPnl.repaint();
	}

	/** 環境設定 */
	protected void setup() {
		WindowUtility.center(this, setup);
		setup.setVisible(true);
	}

	/** ファイル出力 */
	protected void writeFile() {
		JFileChooser ch = new JFileChooser(".");
		// Only directories can be chosen; WriteThread still falls back to the parent if a plain
		// file is returned.
		ch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int ret = ch.showSaveDialog(this);
		if (ret != JFileChooser.APPROVE_OPTION) {
			return;
		}
		writeThr = new Thread(new WriteThread(ch.getSelectedFile()));
		writeThr.start();
	}

	/** 動画出力 */
	protected void writeMovie() {
		// ファイルセレクタ
		JFileChooser ch = new JFileChooser(".");
		ch.setFileSelectionMode(JFileChooser.FILES_ONLY);
		int ret = ch.showSaveDialog(this);
		if (ret != JFileChooser.APPROVE_OPTION) {
			return;
		}

		// write
		String file = ch.getSelectedFile().toURI().toString();
		Thread thr = new Thread(new MovieThread(file));
		thr.start();
	}

	/** 画像取り込み */
	protected void readImage() {
		// 重複
		if (readThr != null) {
			// Only one read run at a time; ReaderController sets readThr back to null when it
			// ends.
			return;
		}

		// 開始
		readThr = new Thread(new ReaderController());
		readThr.start();
	}

	/** 取り込み中断 */
	protected void stopRead() {
		if (readThr != null) {
			// The interrupt stops the reader loop at its next check; join then blocks the calling
			// thread until the controller's finally block has waited for its readers and rebuilt
			// vecImg.
			readThr.interrupt();
			try {
				readThr.join();
			} catch (Exception e) {
			}
		}
	}

	/** 取り込み有効・無効 */
	private void readEnabled(boolean en) {
		// true means a read is running, so start is disabled and stop is enabled; false restores
		// the opposite.
		menuBar.getMenu(1).getItem(0).setEnabled(!en);
		menuBar.getMenu(1).getItem(1).setEnabled(en);
	}

	/**
	 * アニメーションの開始
	 */
	protected void startAnimation() {
		// 重複
		if (aniThr != null) {
			// A second press while running returns here; Animation sets aniThr to null when it
			// ends.
			return;
		}

		// 開始
		aniThr = new Thread(new Animation());
		aniThr.start();
	}

	/**
	 * アニメーションの中断
	 */
	protected void stopAnimation() {
		if (aniThr != null) {
			// The flag is checked at the top of each step, and an interrupt during the sleep also
			// ends the loop.
			aniThr.interrupt();
		}
	}

	/** 画像表示 */
	protected void showImage(int idx) {
		// Walks the sorted keys to the idx-th one, so positions follow URL string order and also
		// count entries still holding null while their read runs. If that entry is not yet an
		// image, the display is left unchanged; an idx past the end does nothing.
		int pos = 0;
		// 読込中のリーダがマップに追加・削除するので、ロックして回す
		synchronized (mapImg) {
			Iterator<String> itr = mapImg.keySet().iterator();
			while (itr.hasNext()) {
				Object key = itr.next();
				Object value = mapImg.get(key);
				if (pos != idx) {
					pos++;
					continue;
				}
				if (value instanceof BufferedImage) {
					BufferedImage img = (BufferedImage) mapImg.get(key);
					imgPnl.setImage(img);
					imgPnl.repaint();
					bShow = true;
				}
				break;
			}
		}
	}

	/** アバウト */
	protected void about() {
		about.show();
	}

	/** スライダ */
	class SliderListener implements ChangeListener {
		/**
		 * ハンドルの移動
		 */
		public void stateChanged(ChangeEvent ev) {
			int pos = slider.getValue();
			// Only a real change of position redraws, so setValue calls that repeat the stored
			// position, from Animation or the reader, do not trigger a second showImage.
			if (pos != set.getPosition()) {
				set.setPosition(pos);
				showImage(pos);
			}
		}
	}

	/**
	 * イメージパネル
	 */
	class ImagePanel extends JPanel {
		private static final long serialVersionUID = 1L;
		BufferedImage img;

		ImagePanel() {
			setSize(640, 550);
		}

		/**
		 * 画像設定
		 */
		void setImage(BufferedImage image) {
			img = image;
			if (image != null) {
				// The minimum size comes from the configured width and height, not from the
				// image's own size.
				setMinimumSize(new Dimension(set.getWidth(), set.getHeight()));
			}
		}

		/**
		 * ペイント
		 */
		public void paint(Graphics gr) {
			// クリア
			gr.setColor(getBackground());
			gr.fillRect(0, 0, getWidth(), getHeight());

			// イメージ
			if (img == null) {
				return;
			}
			// The image is drawn at its own size from the top-left corner, without scaling.
			gr.drawImage(img, 0, 0, img.getWidth(), img.getHeight(), this);
		}
	}

	/**
	 * リードコントローラ
	 */
	class ReaderController implements Runnable {
		/**
		 * An interrupted Thread.sleep clears the interrupt status when it throws, so this flag
		 * carries the stop request to the loop condition.
		 */
		boolean bBreak = false;

		public void run() {
			List<Thread> vecThr = new Vector<Thread>();
			readEnabled(true);
			try {
				// 設定
				ISource src = set.getSource();

				// URL
				src.setUrl(new URL(set.getUrl()));

				// 全URL
				int num = 0;
				// lastIndex restarts at 0 each run while mapImg keeps earlier images; those are
				// counted again as they are met in the list.
				lastIndex = 0;
				listUrl = src.listURL();
				progress = new ProgressMonitor(Sakurajima.this, "Read images..",
						"", 0, listUrl.size());

				// 読込ループ
				for (int i = 0; i < listUrl.size() && !bBreak
						&& !Thread.currentThread().isInterrupted() && !progress.isCanceled(); i++) {
					// 設定
					URL file = listUrl.get(i);
					// Only entries already holding an image are skipped and counted; a null
					// placeholder left from an earlier run is read again.
					Object img = mapImg.get(file.toString());
					if (img != null && img instanceof BufferedImage) {
						num++;
						synchronized (mapImg) {
							if (lastIndex < i) {
								lastIndex = i;
							}
						}
						continue;
					}
					// A null placeholder reserves the key, so the sorted order and showImage's
					// position count include this image while its Reader runs; the Reader then
					// replaces or removes it.
					mapImg.put(file.toString(), null);

					// 待機
					for (;;) {
						// 不要なスレッドを破棄
						for (int j = 0; j < vecThr.size(); j++) {
							Thread thr = vecThr.get(j);
							if (!thr.isAlive()) {
								vecThr.remove(j);
							}
						}

						// Max数をこえていたらBIZY
						if (vecThr.size() < set.getReader()) {
							break;
						}
						try {
							Thread.sleep(50);
						} catch (Exception ex) {
							bBreak = true;
							break;
						}
					}

					// 起動
					System.out.println("" + file);
					Reader rd = new Reader(file, i);
					Thread thr = new Thread(rd);
					thr.start();
					vecThr.add(thr);

					// 表示
					slider.setMaximum(num);
					if (!bShow) {
						// Until something has been shown, tries position num; showImage does
						// nothing while that entry is still null, so the attempt repeats for later
						// URLs.
						showImage(num);
					}

					// 進捗
					progress.setNote("Completed "
							+ df.format((double)num / listUrl.size()) + " (" + num
							+ "/" + listUrl.size() + ")");
					progress.setProgress(num);
					num++;

					// スライダ
					slider.setValue(set.getPosition());
				}

				// 完了
				status.setText(0, "");

			} catch (Exception ex) {
				// Logger
				logger.error(this, "read error", ex);

				// Dialog
				JOptionPane.showMessageDialog(null, "Error occurred.\n" + ex,
						"Error", JOptionPane.ERROR_MESSAGE);
			} finally {
				// 完了
				for (int i = 0; i <= 600; i++) {
					// 不要なスレッドを破棄
					for (int j = 0; j < vecThr.size(); j++) {
						Thread thr = vecThr.get(j);
						if (!thr.isAlive()) {
							vecThr.remove(j);
						}
					}
					if (vecThr.size() == 0) {
						break;
					}
					try {
						Thread.sleep(50);
					} catch (Exception ex) {
					}
				}

				// 画像リスト作成
				vecImg.clear();
				synchronized (mapImg) {
					Iterator<String> itr = mapImg.keySet().iterator();
					while (itr.hasNext()) {
						Object key = itr.next();
						Image value = mapImg.get(key);
						if (value != null) {
							vecImg.add(value);
						}
					}
				}

				// Slider
				if (mapImg.size() > 0) {
					// The maximum counts every map entry, including any remaining null
					// placeholders.
					slider.setMaximum(mapImg.size() - 1);
				}

				// 表示
				showImage(set.getPosition());

				// thread
				Thread.yield();
			}

			// Progress
			SwingUtilities.invokeLater(new Runnable() {
				// Closing the monitor is queued to the event thread; readThr is cleared afterwards
				// so a new run can start.
				public void run() {
					if (progress != null) {
						progress.close();
					}
				}
			});
			readThr = null;
			readEnabled(false);
		}
	}

	/**
	 * リーダ
	 */
	class Reader implements Runnable {
		int idx;
		URL file;

		/*
		 * リーダ
		 */
		Reader(URL file, int idx) {
			this.file = file;
			this.idx = idx;
		}

		/*
		 * run
		 */
		public void run() {
			try {
				// 読込
				BufferedImage img = ImageIO.read(file);
				// ImageIO.read returns null when no installed reader handles the data; the
				// placeholder is then removed so no empty slot stays in the sorted order.
				if (img != null) {
					mapImg.put(file.toString(), img);
					status.setText(0, file.toString());
					synchronized (mapImg) {
						// The map's lock guards lastIndex across readers and the controller, and
						// within a run it only grows.
						if (lastIndex < idx) {
							lastIndex = idx;
						}
					}
				} else {
					mapImg.remove(file.toString());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// 読めない画像の空きをマップに残さない
				mapImg.remove(file.toString());
			}
		}
	}

	/**
	 * アニメーション
	 */
	class Animation implements Runnable {
		/*
		 * run
		 */
		public void run() {
			try {
				for (;;) {
					// 割込みなら中断
					if (Thread.currentThread().isInterrupted()) {
						// Checked before every step so stopAnimation ends the loop even outside
						// the sleep.
						break;
					}

					// ポジション取得
					int pos = set.getPosition();

					// 表示
					showImage(pos);

					// スライダ
					slider.setValue(pos);
					slider.repaint();

					// ポジション判定
					if (set.getDirection() > 0) {
						// A forward run ends after showing lastIndex, and a backward run ends
						// after showing position 0.
						if (pos >= lastIndex) {
							break;
						}
					} else if (set.getDirection() < 0) {
						if (pos == 0) {
							break;
						}
					}

					// 増減
					pos += set.getDirection();
					set.setPosition(pos);

					// スリープ
					try {
						// Each frame waits 1000 / frame rate ms, e.g. 10 fps gives 100 ms; the
						// integer division gives 0 for rates above 1000.
						Thread.sleep(1000 / set.getFrameRate());
					} catch (InterruptedException iex) {
						break;
					}
				}
			} catch (Exception ex) {
				// Logger
				logger.error(this, "animation error", ex);

				// Dialog
				JOptionPane.showMessageDialog(null, "Error occurred.\n" + ex,
						"Error", JOptionPane.ERROR_MESSAGE);
			}
			aniThr = null;
		}
	}

	/** 動画作成 */
	class MovieThread implements Runnable {
		String file;

		/** コンストラクタ */
		MovieThread(String file) {
			this.file = file;
		}

		/**
		 * 動画作成
		 */
		public void run() {
			try {
				// MediaLocatorの作成
				MediaLocator oml = JpegImagesToMovie.createMediaLocator(file);
				if (oml == null) {
					System.err.println("Cannot build media locator from: " + file);
					return;
				}

				// 画像
				BufferedImage img = (BufferedImage) vecImg.get(0);

				// 動画作成
				JpegImagesToMovie imageToMovie = new JpegImagesToMovie();
				if (set.getContentType() != null) {
					imageToMovie.setContentType(set.getContentType());
				}

				// リスト作成
				List<Image> vec = new ArrayList<Image>();
				// progress is the monitor from the last read run, and a cancel there ends the
				// frame list early.
				for (int i = 0; i < vecImg.size() && !progress.isCanceled(); i++) {
					// Example: with nStart 10 and nEnd 20, indices 10 through 20 are taken, which
					// is 11 frames; a mark of -1 leaves that side unbounded.
					if (nStart >= 0) {
						if (i < nStart) {
							continue;
						}
					}
					if (nEnd >= 0) {
						if (i > nEnd) {
							break;
						}
					}
					vec.add(vecImg.get(i));
				}

				// 作成
				imageToMovie.makeMovie(img.getWidth(), img.getHeight(),
						set.getFrameRate(), vec, oml);
			} catch (Exception ex) {
				// Logger
				logger.error(this, "make movie error", ex);

				// Dialog
				JOptionPane.showMessageDialog(null, "Error occurred.\n" + ex,
						"Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/** ファイル出力 */
	class WriteThread implements Runnable {
		String path;

		// Constructor
		WriteThread(File file) {
			// If a plain file was chosen, its parent directory is used.
			if (file.isDirectory()) {
				path = file.toString();
			} else {
				path = file.getParent();
			}
			System.out.println("write to " + path);
		}

		/*
		 * Thread Run
		 */
		public void run() {
			try {
				// The map lock is held for the whole write, so readers storing images and
				// showImage wait until it ends.
				synchronized (mapImg) {
					Iterator<String> itr = mapImg.keySet().iterator();
					while (itr.hasNext() && !Thread.currentThread().isInterrupted()) {
						String url = itr.next();

						// 読込済みの画像のみ出力
						if (!(mapImg.get(url) instanceof BufferedImage)) {
							// Skips null placeholders of reads still in progress.
							continue;
						}
						BufferedImage img = (BufferedImage) mapImg.get(url);
						if (img == null) {
							return;
						}

						// URLのファイル名で保存
						String name = path + url.substring(url.lastIndexOf("/"));
						File file = new File(name);
						System.out.println(file);
						try {
							// A failure on one file is logged, and the loop goes on to the next.
							ImageIO.write(img, "jpeg", file);
						} catch (Exception ex) {
							// Logger
							logger.error(this, "write file error", ex);
						}
					}
				}
			} catch (Exception ex) {
				// Logger
				logger.error(this, "write file error", ex);

				// Dialog
				JOptionPane.showMessageDialog(null, "Error occurred.\n" + ex,
						"Error", JOptionPane.ERROR_MESSAGE);
			}
			writeThr = null;
		}
	}

	/**
	 * main
	 */
	public static void main(String[] args) {
		// ルック
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception exc) {
			System.err.println("Error loading L&F: " + exc);
		}

		// 実行
		try {
			Sakurajima win = new Sakurajima();

			// 設定ファイル
			String file = System.getProperty("sakurajima.config");
			DOMConfiguration config = new DOMConfiguration(file);
			win.init(config.getChild("Sakurajima"));

			// 表示
			win.setVisible(true);
			win.toFront();
		} catch (Throwable ex) {
			// Logger
			logger.error(Sakurajima.class, "initialize error", ex);

			// Dialog
			JOptionPane.showMessageDialog(null, "Error occurred.\n" + ex,
					"Error", JOptionPane.ERROR_MESSAGE);

			// Any failure while building, configuring or showing the window ends the program with
			// status 9.
			System.exit(9);
		}
	}
}
