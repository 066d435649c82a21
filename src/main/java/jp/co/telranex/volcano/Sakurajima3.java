/*
 * A Swing viewer that loads a sequence of images from a configured source, shows them one at a
 * time, and can animate them, save them as JPEG files or build a movie from them. Reading,
 * animation and export each run on a thread started from a menu or button handler. These threads
 * share vecImg (display order), mapImg (a cache keyed by URL string) and the position held in
 * Settings, which both the slider listener and the animation loop update. init must run after
 * construction, because it fills the settings and creates the setup dialog. readThr and aniThr
 * also act as running flags: the start methods return early while they are non-null, and each
 * thread clears its own field when it ends.
 */
package jp.co.telranex.volcano;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.media.MediaLocator;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.co.telranex.util.config.DOMConfiguration;
import jp.co.telranex.util.config.IConfiguration;
import jp.co.telranex.util.log.CmnLogFactory;
import jp.co.telranex.util.log.CmnLogger;
import jp.co.telranex.util.window.StatusBar;
import jp.co.telranex.util.window.WindowUtility;

/**
 * 桜島Viewer
 */
public class Sakurajima3 extends JFrame
{
	/** logger */
	static final CmnLogger logger = CmnLogFactory.getLogger();

	/** 設定ダイアログ */
	SetupDialog setup;

	/** メニューバー */
	JMenuBar menuBar;

	/** イメージパネル */
	ImagePanel imgPnl = new ImagePanel();

	/** ステータスバー */
	StatusBar status;

	/** スライダー */
	JSlider slider;
	/** <<ボタン */
	JButton btnRew2;
	/** <ボタン */
	JButton btnRew1;
	/** □ボタン */
	JButton btnStop;
	/** >ボタン */
	JButton btnFwd1;
	/** >>ボタン */
	JButton btnFwd2;

	/** 読み込みリンク */
	List<URL> listUrl;
	/** 表示イメージ */
	List<Image> vecImg = new ArrayList<>();
	/** 読み込みイメージ */
	Map<String, Image> mapImg = Collections.synchronizedMap(new HashMap<>());
	/** 設定 */
	Settings set = new Settings();
	/** 表示中？ */
	boolean bShow = false;

	/** 書き込みスレッド */
	Thread writeThr;
	/** 読み込みスレッド */
	Thread readThr;
	/** アニメーションスレッド */
	Thread aniThr;


	/** コンストラクタ
	 */
	public Sakurajima3()
	{
		setTitle("桜島Viewer");
		setSize(650, 610);
		createControl();
		setMenu();
		//閉じる前に確認する
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeWindow();
			}
		});
		// With DO_NOTHING_ON_CLOSE the frame closes only through closeWindow's confirmation; the
		// default would hide the window before the question is asked.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	}


	/** 初期化
	 * @param config 設定
	 * @throws Exception error
	 */
	public void init(IConfiguration config)
		throws Exception
	{
		// The setup dialog is created only here, so opening the settings menu before init would
		// find a null dialog.
		set.init(config);
		setup = new SetupDialog(this, set);
	}


	/** 終了
	 */
	private void closeWindow()
	{
		String msg = "終了しますか?";
		String title = "確認";
		int nRet = JOptionPane.showConfirmDialog(
						this, msg, title, JOptionPane.YES_NO_OPTION);
		// The JVM exits only on Yes; No or dismissing the dialog keeps the viewer open.
		if (nRet == JOptionPane.YES_OPTION)	System.exit(0);
	}


	/** コントロール生成
	 */
	protected void createControl()
	{
		//イメージパネル
		getContentPane().add(imgPnl, BorderLayout.CENTER);

		//コントロールパネル
		JPanel pnl = new JPanel();
		pnl.setLayout(new BoxLayout(pnl, BoxLayout.Y_AXIS));
		{
			//スライダー
			slider = new JSlider(0,0);
			// The slider starts with range 0..0, and Reader raises its maximum as new images
			// arrive.
			slider.setMajorTickSpacing(60);
			slider.setMinorTickSpacing(5);
			slider.setPaintTicks(true);
			slider.addChangeListener(new SliderListener());
			pnl.add(slider);

			//ボタンパネル
			JPanel btnPnl = new JPanel();
			btnPnl.setLayout(new BoxLayout(btnPnl, BoxLayout.X_AXIS));
			{
				//<<ボタン
				btnRew2 = new JButton("|<");
				btnRew2.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ev)
					{
						// Setting the value fires SliderListener, which stores the position and
						// shows frame 0; if the position is already 0, nothing is redrawn.
						slider.setValue(0);
						slider.repaint();
					}
				});
				btnPnl.add(btnRew2);

				//<ボタン
				btnRew1 = new JButton("<");
				btnRew1.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ev)
					{
						// Only a forward direction (1) is flipped to -1; any other value is kept
						// before the animation starts.
						if (set.getDirection() == 1)
						{
							set.setDirection(-1);
						}
						startAnimation();
					}
				});
				btnPnl.add(btnRew1);

				//□ボタン
				btnStop = new JButton("□");
				btnStop.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ev)
					{
						stopAnimation();
					}
				});
				btnPnl.add(btnStop);

				//>ボタン
				btnFwd1 = new JButton(">");
				btnFwd1.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ev)
					{
						set.setDirection(1);
						startAnimation();
					}
				});
				btnPnl.add(btnFwd1);

				//>>ボタン
				btnFwd2 = new JButton(">|");
				btnFwd2.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ev)
					{
						// The guard keeps the slider from being set to -1 when no images are
						// loaded.
						if (vecImg.size() > 0)
						{
							slider.setValue(vecImg.size() - 1);
							slider.repaint();
						}
					}
				});
				btnPnl.add(btnFwd2);
			}
			pnl.add(btnPnl);

			//ステータスバー
			status = new StatusBar();
			pnl.add(status);
		}
		getContentPane().add(pnl, BorderLayout.SOUTH);
	}


	/** メニュー生成
	 */
	protected void setMenu()
	{
		//メニューバー
		menuBar = new JMenuBar();

		//ファイルメニュー
		JMenu menu = new JMenu("ファイル(F)");
		menu.setMnemonic(KeyEvent.VK_F);
		menuBar.add(menu);
		{
			//新規作成
			JMenuItem item = new JMenuItem("新規作成(N)", KeyEvent.VK_N);
			item.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					clear();
				}
			});
			menu.add(item);
			//出力(O)
			item = new JMenuItem("出力(O)", KeyEvent.VK_O);
			item.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					writeFile();
				}
			});
			menu.add(item);
			//動画出力(M)
			item = new JMenuItem("動画出力(M)", KeyEvent.VK_M);
			item.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					writeMovie();
				}
			});
			menu.add(item);
			//---
			menu.addSeparator();
			//設定(S)
			item = new JMenuItem("設定(S)", KeyEvent.VK_S);
			item.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setup();
				}
			});
			menu.add(item);
			//終了(X)
			item = new JMenuItem("終了(X)", KeyEvent.VK_X);
			item.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					closeWindow();
				}
			});
			menu.add(item);
		}

		//取り込みメニュー
		menu = new JMenu("取り込み(I)");
		menu.setMnemonic(KeyEvent.VK_I);
		menuBar.add(menu);
		{
			//開始(S)
			JMenuItem item = new JMenuItem("開始(S)", KeyEvent.VK_S);
			item.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					readImage();
				}
			});
			menu.add(item);
			//中断(B)
			item = new JMenuItem("中断(B)", KeyEvent.VK_B);
			item.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					stopRead();
				}
			});
			// Abort stays disabled until a read starts; readEnabled swaps it with the start item.
			item.setEnabled(false);
			menu.add(item);
		}

		//ヘルプメニュー
		menu = new JMenu("ヘルプ(H)");
		menu.setMnemonic(KeyEvent.VK_H);
		menuBar.add(menu);
		{
			//桜島Viewerについて(A)
			JMenuItem item = new JMenuItem("桜島Viewerについて(A)", KeyEvent.VK_A);
			item.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					about();
				}
			});
			menu.add(item);
		}

		setJMenuBar(menuBar);
	}


	/** クリア
	 */
	protected void clear()
	{
		// The cache is cleared along with the display list, so the next read downloads every image
		// again.
		vecImg.clear();
		mapImg.clear();
		set.setPosition(0);
		bShow = false;
		slider.setMaximum(0);
		status.setText(0, "");
		imgPnl.setImage(null);
		imgPnl.repaint();
	}


	/** 設定
	 */
	protected void setup()
	{
		WindowUtility.center(this, setup);
		setup.setVisible(true);
	}


	/** ファイル出力
	 */
	protected void writeFile()
	{
		JFileChooser ch = new JFileChooser(".");
		int ret = ch.showOpenDialog(this);
		// A cancelled dialog starts nothing.
		if (ret != JFileChooser.APPROVE_OPTION) return;
		writeThr = new Thread(new WriteThread(ch.getSelectedFile()));
		writeThr.start();
	}


	/** ムービー出力
	 */
	protected void writeMovie()
	{
		JFileChooser ch = new JFileChooser(".");
		int ret = ch.showOpenDialog(this);
		if (ret != JFileChooser.APPROVE_OPTION) return;
		// The chosen file is passed as a URI string; MovieThread adds the .mov extension if it is
		// missing.
		String file = ch.getSelectedFile().toURI().toString();
		Thread thr = new Thread(new MovieThread(file));
		thr.start();
	}


	/** イメージ読み込み
	 */
	protected void readImage()
	{
		// Only one reader runs at a time; Reader.run clears readThr when it finishes, even after
		// an error.
		if (readThr != null) return;
		readThr = new Thread(new Reader());
		readThr.start();
	}


	/** 読み込み中断
	 */
	protected void stopRead()
	{
		// The interrupt flag is checked in the read loop's condition, so an ImageIO.read already
		// in progress finishes first.
		if (readThr != null) readThr.interrupt();
	}


	/** 読み込みメニュー有効/無効
	 * @param en true:有効, false:無効
	 */
	private void readEnabled(boolean en)
	{
		//開始メニュー
		menuBar.getMenu(1).getItem(0).setEnabled(!en);
		//中断メニュー
		menuBar.getMenu(1).getItem(1).setEnabled(en);
	}


	/** アニメーション開始
	 */
	protected void startAnimation()
	{
		if ( aniThr != null) return;
		aniThr = new Thread(new Animation());
		aniThr.start();
	}


	/** アニメーション停止
	 */
	protected void stopAnimation()
	{
		if (aniThr != null) aniThr.interrupt();
	}


	/** イメージ表示
	 * @param  idx index
	 */
	protected void showImage(int idx)
	{
		// Indexes at or past the list size are ignored, which leaves the current picture
		// unchanged.
		if (vecImg.size() > idx)
		{
			//イメージ
			BufferedImage img = (BufferedImage)vecImg.get(idx);
			imgPnl.setImage(img);
			//再描画
			imgPnl.repaint();
			// Once a frame has been shown, Reader stops auto-displaying newly loaded images.
			bShow = true;
		}
	}


	/** 桜島Viewerについて
	 */
	protected void about()
	{
		new AboutDialog(this).show();
	}


	/**
	 * 読み込みスレッド
	 *
	 */
	class Reader implements Runnable
	{
		/** 読み込み
		 */
		public void run()
		{
			// While reading, start is disabled and abort is enabled.
			readEnabled(true);

			try
			{
				//読み込み元
				ISource src = set.getSource();
				src.setUrl(new URL(set.getUrl()));

				//イメージリスト
				vecImg.clear();
				// num counts the images added so far and is the index the next one gets.
				int num = 0;

				//イメージ URLリスト
				listUrl = src.listURL();

				//読み込み
				for (int i = 0; i < listUrl.size()
								&& !Thread.currentThread().isInterrupted(); i++)
				{
					URL file = listUrl.get(i);

					//すでに読み込み済みか?
					BufferedImage img = (BufferedImage)mapImg.get(file.toString());
					// A cached image is added without touching the status bar or the slider.
					if (img != null)
					{
						vecImg.add(img);
						num++;
					}
					else
					{
						// ImageIO.read returns null for data it cannot decode; such URLs are
						// skipped and num does not change.
						img = ImageIO.read(file);
						if (img != null)
						{
							// For a new image, the slider maximum becomes that image's index; for
							// example, the third image (num 2) gives the range 0..2.
							vecImg.add(img);
							mapImg.put(file.toString(), img);

							//ステータスバー
							status.setText(0, file.toString());
							//スライダー最大値
							slider.setMaximum(num);

							//初回設定時
							if (!bShow) showImage(num);
							//インデックス更新
							num++;
						}
						//スライダー
						slider.setValue(set.getPosition());
					}
				}
				//ステータスバークリア
				status.setText(0, "");
			}
			catch(Exception ex)
			{
				logger.error(this, "read error", ex);
				JOptionPane.showMessageDialog(null, "Error occurred.\n" + ex,
										"Error", JOptionPane.ERROR_MESSAGE);
			}

			// readThr is cleared before the menus are reset, so the re-enabled start item can
			// launch a new reader.
			readThr = null;
			readEnabled(false);
		}
	}


	/**
	 * アニメーションスレッド
	 */
	class Animation implements Runnable
	{
		/** アニメーション
		 */
		public void run()
		{
			try
			{
				while (!Thread.currentThread().isInterrupted())
				{
					// The position stored in Settings is the shared frame index; the listener and
					// the buttons may change it between iterations.
					int pos = set.getPosition();
					//イメージ表示
					showImage(pos);
					//スライダーポジション
					slider.setValue(pos);
					slider.repaint();

					// Going forward with 5 images, pos 4 gives 4+1 >= 5, so the last frame is
					// shown and the loop ends; with direction 0 neither end check applies, and the
					// same frame repeats until interrupted.
					if (set.getDirection() > 0)
					{
						//終端の場合
						if (pos + 1 >= vecImg.size()) break;
					}
					else if (set.getDirection() < 0)
					{
						//先頭の場合
						if (pos == 0) break;
					}

					//インデックスの更新
					pos += set.getDirection();
					set.setPosition(pos);

					// The delay is 1000/frameRate in whole milliseconds, e.g. rate 3 gives 333 ms;
					// a rate of 0 throws ArithmeticException, which the outer catch reports.
					try
					{
						//スリープ
						Thread.sleep(1000/ set.getFrameRate());
					}
					catch(InterruptedException iex)  //中断
					{
						// The interrupt is consumed when it ends the sleep, so the while condition
						// would not see it; the explicit break stops the loop.
						break;
					}
				}
			}
			catch(Exception ex)
			{
				logger.error(this, "animation error", ex);
				JOptionPane.showMessageDialog(null, "Error occurred.\n" + ex,
										"Error", JOptionPane.ERROR_MESSAGE);
			}

			// Clearing aniThr lets startAnimation launch a new thread after a stop or an end
			// reached.
			aniThr = null;
		}
	}


	/**
	 * ムービースレッド
	 */
	class MovieThread implements Runnable
	{
		/** ムービーファイル */
		String file;


		MovieThread(String file)
		{
			this.file = file;
			// The check ignores case: "a.MOV" stays as it is, while "a" becomes "a.mov".
			if(!file.toUpperCase().endsWith(".MOV")) this.file = file + ".mov";
		}


		/** ムービー作成
		 */
		public void run()
		{
			try
			{
				MediaLocator oml = JpegImagesToMovie.createMediaLocator(file);
				// If no locator can be built, the thread only prints to stderr; no dialog is
				// shown.
				if (oml == null)
				{
					System.err.println("Cannot build media locator from: " + file);
					return;
				}
				//ヘッダのために先頭のイメージを取る
				BufferedImage img = (BufferedImage)vecImg.get(0);

				// The first image sets the movie's width and height; with an empty vecImg, the
				// earlier get(0) throws and the catch below reports it.
				JpegImagesToMovie imageToMovie = new JpegImagesToMovie();
				imageToMovie.makeMovie(img.getWidth(), img.getHeight(),
									set.getFrameRate(), vecImg, oml);
			}
			catch(Exception ex)
			{
				logger.error(this, "make movie error", ex);
				JOptionPane.showMessageDialog(null, "Error occurred.\n" + ex,
										"Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}


	/**
	 * ファイル書き込みスレッド
	 */
	class WriteThread implements Runnable
	{
		/** 書き込みパス */
		String path;


		/** コンストラクタ
		 */
		WriteThread(File file)
		{
			// When a directory is chosen, images go into it; otherwise they go into the chosen
			// file's parent, and the file name itself is ignored.
			if (file.isDirectory())
			{
				path = file.toString();
			}
			else
			{
				path = file.getParent();
			}
		}


		/** ファイル出力
		 */
		public void run()
		{
			try
			{
				//読み込んだ画像のURL
				//読み込みスレッドが追加するので、マップをロックして回す
				synchronized (mapImg)
				{
					// Iterating a synchronizedMap's key set requires holding the map's lock, and
					// Reader's put calls wait meanwhile.
					for (String url : mapImg.keySet())
					{
						if (Thread.currentThread().isInterrupted()) break;
						// The output name is the directory plus the URL's last "/" segment, slash
						// included; a URL ending in "/img/b.jpg" gives path + "/b.jpg".
						BufferedImage img = (BufferedImage)mapImg.get(url);

						//ファイル
						String name = path + url.substring(url.lastIndexOf("/"));
						System.out.println(url + "->" + name);

						File file = new File(name);
						try
						{
							// Each image is written as JPEG whatever its source format; a failure
							// is logged, and the loop goes on to the next image.
							ImageIO.write(img, "jpeg", file);
						}
						catch(Exception ex)
						{
							logger.error(this, "write file error", ex);
						}
					}
				}
			}
			catch(Exception ex)
			{
				logger.error(this, "write file error", ex);
				JOptionPane.showMessageDialog(null, "Error occurred.\n" + ex,
										"Error", JOptionPane.ERROR_MESSAGE);
			}

			writeThr = null;
		}
	}


	/**
	 * Sliderリスナー
	 */
	class SliderListener implements ChangeListener
	{
		/** ステートチェンジ
		 */
		public void stateChanged(ChangeEvent ev)
		{
			int pos = slider.getValue();
			// When the animation moves the slider to the position it already stored, the equality
			// check skips a second redraw.
			if (pos != set.getPosition())
			{
				set.setPosition(pos);
				showImage(pos);
			}
		}
	}


	/**
	 * イメージパネル
	 */
	class ImagePanel extends JPanel
	{
		/** このクラスの直列化バージョンUID
		 */
		private static final long serialVersionUID = 1L;

		/** イメージ */
		BufferedImage img;


		/** コンストラクタ
		 */
		ImagePanel()
		{
			setSize(640, 550);
		}


		/** イメージ設定
		 * @param image イメージ
		 */
		void setImage(BufferedImage image)
		{
			this.img = image;
			if (image != null)
			{
				// The minimum size comes from the settings, not from the image's own dimensions.
				setMinimumSize(new Dimension(
						set.getWidth(), set.getHeight()));
			}
		}


		@Override
		public void paint(Graphics gr)
		{
			// The whole panel is cleared first, so a smaller image or a null image leaves no old
			// pixels behind.
			gr.setColor(getBackground());
			gr.fillRect(0, 0, getWidth(), getHeight());

			if (img == null) return;

			// The image is drawn at its natural size from the top-left corner, with no scaling.
			gr.drawImage(img, 0, 0, img.getWidth(), img.getHeight(), this);
		}
	}


	/** main
	 * @param argv arguments
	 */
	public static void main(String[] argv)
	{
		try
		{
			// If the system look and feel fails to load, the error is only printed and startup
			// continues.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception exc)
		{
			System.err.println("Error loading L&F: " + exc);
		}

		try
		{
			Sakurajima3 win = new Sakurajima3();

			//コンフィグ
			String file = System.getProperty("sakurajima.config");
			// The config path comes from the sakurajima.config system property, and only its
			// Sakurajima child is passed to init.
			DOMConfiguration config = new DOMConfiguration(file);
			win.init(config.getChild("Sakurajima"));
			win.setVisible(true);
			win.toFront();
		}
		catch (Throwable ex)
		{
			logger.error(Sakurajima3.class, "initialize error", ex);
			JOptionPane.showMessageDialog(null, "Error occurred.\n" + ex,
									"Error", JOptionPane.ERROR_MESSAGE);
			// Any failure during startup ends the process with status 9 after the message is
			// shown.
			System.exit(9);
		}
	}
}
