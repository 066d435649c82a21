/*
 * A Swing viewer that pulls a series of images from a source URL, lets the user step through or
 * animate them with a slider and buttons, mark a start and end range, and export the images as
 * JPEG files or as a movie. ReaderController asks an ISource for the image URLs and starts Reader
 * threads, capped by the Settings reader count; each Reader decodes one image into a synchronized
 * TreeMap keyed by URL string. When reading ends, the map's values are copied in key order into
 * vecImg, and the slider, animation, movie export and showImage all index that list. Settings
 * holds the shared position, direction and frame rate, and nStart and nEnd hold the marked range,
 * with -1 meaning unset. The thread fields are null while idle, and each is cleared again when its
 * work ends; main constructs the frame, calls init with the configuration and only then shows it.
 */
package jp.co.telranex.volcano;

import java.awt.BorderLayout;
import java.awt.Color;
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
 * Main window; its fields are shared between the Swing event thread and the reader, writer, movie
 * and animation worker threads.
 */
public class Sakurajima4 extends JFrame {
    /** logger */
    final static CmnLogger logger = CmnLogFactory.getLogger();
    /** dialog for set up */
    SetupDialog setup;
    /** menu bar */
    JMenuBar menuBar;
    /** panel for image */
    ImagePanel imgPnl = new ImagePanel();
    /** status bar */
    StatusBar status;
    /** slider for image selection */
    JSlider slider;
    /** rewind to first image button */
    JButton btnRew2;
    /** rewind button */
    JButton btnRew1;
    /** stop button */
    JButton btnStop;
    /** forward button */
    JButton btnFwd1;
    /** forward to last button */
    JButton btnFwd2;
    /** start button */
    JButton btnStart;
    /** end button */
    JButton btnEnd;
    /** clear button */
    JButton btnClear;
    /** list of image URL */
    List<URL> listUrl;
    /** list of images */
    List<Image> vecImg = new Vector<Image>();
    /** map of loaded images */
    Map<String,Image> mapImg = 
        Collections.synchronizedMap(new TreeMap<String,Image>());
    /** property settings */
    Settings set = new Settings();
    /** flag of 1st image is shown */
    boolean bShow = false;
    /** start position of movie */
    int nStart = -1;
    /** end position of movie */
    int nEnd = -1;
    /** marker of slider */
    Dictionary<Integer,JLabel> dicMark = 
        new Hashtable<Integer,JLabel>();
    /** threads for file writing, reading and animation */
    Thread writeThr, readThr, aniThr;

    /** constructor of this class */
    public Sakurajima4() {
        setTitle("桜島Viewer");
        setSize(650, 630);

        // CONTROL
        createControl();

        // MENU
        setMenu();

        // EVENT
        addWindowListener(new WindowAdapter() {
                // Every close request is routed through the confirmation in closeWindow.
                public void windowClosing(WindowEvent e) {
                    closeWindow();
                }
            });

        // Keeps the frame from closing on its own, so the window only goes away through the exit
        // in closeWindow.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    /** initializing of this program
     * @param config configuration of this program
     * @exception Exception when initialize error
     */
    public void init(IConfiguration config)
        throws Exception {
        // The settings are initialised first, so the setup dialog is built around the already
        // configured Settings object.
        set.init(config);
        setup = new SetupDialog(this, set);
    }

    /** close the window */
    private void closeWindow() {
        String msg = "終了しますか?";
        String title = "確認";
        int nRet = JOptionPane.showConfirmDialog(this, msg, title,
                                                 JOptionPane.YES_NO_OPTION);
        // Only a Yes answer ends the process, with status 0; No or dismissing the dialog leaves
        // the window open.
        if(nRet == JOptionPane.YES_OPTION) {
            System.exit(0);
        }
    }


    /** create controls */
    protected void createControl() {
        // PANEL for IMAGE
        getContentPane().add(imgPnl, BorderLayout.CENTER);

        JPanel pnl = new JPanel();
        // Stacks the slider, the button row and the status bar vertically below the image panel.
        pnl.setLayout(new BoxLayout(pnl, BoxLayout.Y_AXIS));

        // SLIDER
        slider = new JSlider(0, 0);
        slider.setMajorTickSpacing(60);
        slider.setMinorTickSpacing(5);
        slider.setPaintTicks(true);
        // The listener also fires when code calls setValue, but it only acts when the value
        // differs from the stored position.
        slider.addChangeListener(new SliderListener());
        pnl.add(slider, BorderLayout.CENTER);

        // BUTTONS
        JPanel btnPnl = new JPanel();
        btnPnl.setLayout(new BoxLayout(btnPnl, BoxLayout.X_AXIS));

        // REWIND2
        btnRew2 = new JButton("|<");
        btnRew2.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    // rewind2 only moves the slider; SliderListener then updates the position and
                    // shows image 0.
                    rewind2(ev);
                }
            });
        btnPnl.add(btnRew2);

        // REWIND1
        btnRew1 = new JButton("<");
        btnRew1.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    // Sets the direction before starting; if an animation is already running,
                    // startAnimation returns early, but the running loop reads the direction on
                    // every step and so simply reverses.
                    set.setDirection(-1);
                    startAnimation();
                }
            });
        btnPnl.add(btnRew1);

        // STOP
        btnStop = new JButton("□");
        btnStop.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    stopAnimation();
                }
            });
        btnPnl.add(btnStop);

        // FORWARD1
        btnFwd1 = new JButton(">");
        btnFwd1.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    // Same as the rewind button but with direction +1; it also turns a running
                    // backward animation around.
                    set.setDirection(1);
                    startAnimation();
                }
            });
        btnPnl.add(btnFwd1);

        // FORWARD2
        btnFwd2 = new JButton(">|");
        btnFwd2.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    forward2(ev);
                }
            });
        btnPnl.add(btnFwd2);

        // START
        btnStart = new JButton("Start");
        btnStart.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    // Marks the current position as the start of the range used by the movie
                    // export.
                    startMark(ev);
                }
            });
        btnPnl.add(btnStart);

        // END
        btnEnd = new JButton("End");
        btnEnd.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    // Marks the current position as the end of the range used by the movie export.
                    endMark(ev);
                }
            });
        btnPnl.add(btnEnd);

        // CLEAR
        btnClear = new JButton("Claer");
        btnClear.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    // Removes both range marks.
                    clearMark(ev);
                }
            });
        btnPnl.add(btnClear);

        pnl.add(btnPnl);

        // STATUS
        status = new StatusBar();
        pnl.add(status);

        getContentPane().add(pnl, BorderLayout.SOUTH);
    }

    /** rewind to the top
     * @param ev action event
     */
    protected void rewind2(ActionEvent ev) {
        // set value of slider
        slider.setValue(0);
        // The setValue call triggers SliderListener, which shows the first image when the position
        // changes.
        slider.repaint();
    }

    /** forward to the last
     * @param ev action event
     */
    protected void forward2(ActionEvent ev) {
        // Skipped when nothing is loaded, so the slider is never set to -1.
        if(vecImg.size() > 0) {
            // set value of slider
            slider.setValue(vecImg.size()-1);
            slider.repaint();
        }
    }

    /** start mark
     * @param ev action event
     */
    protected void startMark(ActionEvent ev) {
        // clear former position
        int end = nEnd;
        // The old end is saved before clearMark resets it to -1. For example, with start 3, end 10
        // and position 5, the marks become 5 and 10.
        clearMark();

        // draw label
        paintMark(set.getPosition(), end);
    }

    /** end mark
     * @param ev action event
     */
    protected void endMark(ActionEvent ev) {
        // clear former position
        int start = nStart;
        // The old start is saved before clearMark resets it; the new end is the current position
        // and the start is kept.
        clearMark();

        // draw label
        paintMark(start, set.getPosition());
    }

    /** clear mark
     * @param ev action event
     */
    protected void clearMark(ActionEvent ev) {
        // clear
        clearMark();

        // draw label
        paintMark(-1, -1);
    }

    /** clear mark */
    protected void clearMark() {
        // clear label
        if(nStart >= 0) {
            // Drops the label stored at the old start; when start and end share a position, the
            // second remove finds nothing and has no effect.
            dicMark.remove(nStart);
            nStart = -1;
        }
        if(nEnd >= 0) {
            dicMark.remove(nEnd);
            nEnd = -1;
        }
    }

    /** paint the mark
     * @param start position of start
     * @param end position of end
     */
    protected void paintMark(int start, int end) {
        // paint new position
        nStart = start;
        // A negative value leaves that end unset. When start equals end, the red end label
        // replaces the blue start label, because it is put into the table last.
        nEnd = end;

        if(nStart >= 0) {
            JLabel lbl1 = new JLabel("▲");
            lbl1.setForeground(Color.blue);
            dicMark.put(nStart, lbl1);
        }

        if(nEnd >= 0) {
            JLabel lbl2 = new JLabel("▲");
            lbl2.setForeground(Color.red);
            dicMark.put(nEnd, lbl2);
        }
        // The table is set again after each change, so the slider shows the current markers.
        slider.setLabelTable(dicMark);
        slider.setPaintLabels(true);
        slider.repaint();
    }

    /** create menu */
    protected void setMenu() {
        menuBar = new JMenuBar();
        JMenu menu;
        JMenuItem item;

        // POP-UP FILE MENU
        menu = new JMenu("ファイル(F)");
        // Each menu and item gets a keyboard mnemonic matching the letter in its caption.
        menu.setMnemonic(KeyEvent.VK_F);
        menuBar.add(menu);

        // CREATE
        item = new JMenuItem("新規作成(N)", KeyEvent.VK_N);
        item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    clear();
                }
            });
        menu.add(item);

        // WRITE
        item = new JMenuItem("出力(O)", KeyEvent.VK_O);
        item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    writeFile();
                }
            });
        menu.add(item);

        // MOVIE
        item = new JMenuItem("動画出力(M)", KeyEvent.VK_M);
        item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    writeMovie();
                }
            });
        menu.add(item);
        menu.addSeparator();

        // SET UP
        item = new JMenuItem("設定(S)", KeyEvent.VK_S);
        item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setup();
                }
            });
        menu.add(item);

        // CLOSE
        item = new JMenuItem("終了(X)", KeyEvent.VK_X);
        item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    closeWindow();
                }
            });
        menu.add(item);

        // POP-UP READ MENU
        menu = new JMenu("取り込み(I)");
        menu.setMnemonic(KeyEvent.VK_I);
        // This menu is the second one added, index 1, which readEnabled relies on.
        menuBar.add(menu);

        // START READ
        item = new JMenuItem("開始(S)", KeyEvent.VK_S);
        item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    readImage();
                }
            });
        menu.add(item);

        // STOP READ
        item = new JMenuItem("中断(B)", KeyEvent.VK_B);
        item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    stopRead();
                }
            });
        // The interrupt item starts disabled; readEnabled toggles it together with the start item
        // while a read runs.
        item.setEnabled(false);
        menu.add(item);

        // POP-UP HELP MENU
        menu = new JMenu("ヘルプ(H)");
        menu.setMnemonic(KeyEvent.VK_H);
        menuBar.add(menu);

        // ABOUT THIS
        item = new JMenuItem("桜島Viewerについて(A)", KeyEvent.VK_A);
        item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    about();
                }
            });
        menu.add(item);

        setJMenuBar(menuBar);
    }

    /** clear the set */
    protected void clear() {
        // clear list
        vecImg.clear();
        // Both the ordered list and the URL map are emptied, so a following read fetches every
        // image again.
        mapImg.clear();
        set.setPosition(0);
        // Resetting bShow lets the next read show its first image automatically again.
        bShow = false;
        // initialize slider
        slider.setMaximum(0);
        status.setText(0, "");
        // redisplay image
        imgPnl.setImage(null);
        imgPnl.repaint();
    }

    /** set up */
    protected void setup() {
        // The setup dialog is created in init, so this menu action needs init to have been called
        // first.
        WindowUtility.center(this, setup);
        setup.setVisible(true);
    }

    /** write out images */
    protected void writeFile() {
        // select folder
        JFileChooser ch = new JFileChooser(".");
        // Only folders can be chosen; WriteThread also accepts a file and falls back to its parent
        // folder.
        ch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int ret = ch.showSaveDialog(this);
        if(ret != JFileChooser.APPROVE_OPTION) {
            return;
        }

        // write out
        writeThr = new Thread(new WriteThread(ch.getSelectedFile()));
        writeThr.start();
    }

    /** write out a movie */
    protected void writeMovie() {
        // select movie file
        JFileChooser ch = new JFileChooser(".");
        // The chosen file is converted to a file URI string, which is what MediaLocator creation
        // receives.
        ch.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int ret = ch.showSaveDialog(this);
        if(ret != JFileChooser.APPROVE_OPTION) {
            return;
        }

        // make movie
        String file = ch.getSelectedFile().toURI().toString();
        Thread thr = new Thread(new MovieThread(file));
        thr.start();
    }

    /** read image files from the source URL */
    protected void readImage() {
        // A non-null readThr means a read is still running; ReaderController clears it in its
        // finally block, so a second start request is ignored until then.
        if(readThr != null) {
            return;
        }

        // start to read
        readThr = new Thread(new ReaderController());
        readThr.start();
    }

    /** stop reading image file */
    protected void stopRead() {
        if(readThr != null) {
            // The interrupt is seen by the controller's loop condition or by its throttling sleep.
            // The join then blocks the caller until the controller finishes, including its wait of
            // up to about 30 s for reader threads, and any exception from the join is ignored.
            readThr.interrupt();
            try {
                readThr.join();
            }
            catch(Exception e) {}
        }
    }

    /** set enabled
     * @param en enabled=true
     */
    private void readEnabled(boolean en) {
        // Item 0 of the import menu is start and item 1 is interrupt, so while a read runs only
        // interrupt is enabled; this depends on the order used in setMenu.
        menuBar.getMenu(1).getItem(0).setEnabled(!en);
        menuBar.getMenu(1).getItem(1).setEnabled(en);
    }

    /** start animated image */
    protected void startAnimation() {
        // Only one animation runs at a time; Animation sets aniThr back to null when its loop
        // ends.
        if(aniThr != null) {
            return;
        }
        aniThr = new Thread(new Animation());
        aniThr.start();
    }

    /** stop animation */
    protected void stopAnimation() {
        if(aniThr != null) {
            // The interrupt ends the loop either at its condition check or inside its sleep.
            aniThr.interrupt();
        }
    }

    /** show an image
     * @param idx index of image
     */
    protected void showImage(int idx) {
        // An index past the end of the list is ignored. The cast holds because the list is filled
        // from images decoded by ImageIO.read.
        if(vecImg.size() > idx) {
            BufferedImage img = (BufferedImage)vecImg.get(idx);
            imgPnl.setImage(img);
            imgPnl.repaint();
            // Once an image has been shown, ReaderController stops showing images automatically.
            bShow = true;
        }
    }

    /** about this program */
    protected void about() {
        new AboutDialog(this).show();
    }

    /** animation image class */
    class Animation implements Runnable {
        /** thread body */
        public void run() {
            try {
                // Each pass shows the current image, syncs the slider, stops at the end in the
                // current direction, then steps and sleeps; with direction 0, neither end test
                // stops it, and it keeps showing the same frame until interrupted.
                while(!Thread.currentThread().isInterrupted()) {
                    int pos = set.getPosition();
                    showImage(pos);
                    slider.setValue(pos);
                    slider.repaint();
                    if(set.getDirection() > 0) {
                        // With 10 images moving forward, the loop shows index 9 and then breaks,
                        // because 9+1 >= 10.
                        if((pos+1) >= vecImg.size()) {
                            break;
                        }
                    }
                    else if(set.getDirection() < 0) {
                        if(pos == 0) {
                            break;
                        }
                    }
                    // The new position is stored in the settings before the sleep, so the slider
                    // listener sees the slider value equal to the position on the next pass and
                    // does not draw the frame twice.
                    pos = pos + set.getDirection();
                    set.setPosition(pos);
                    try {
                        // The delay is 1000 / frame rate ms, so a rate of 5 gives 200 ms. A rate
                        // of 0 throws ArithmeticException, which the outer catch logs and reports.
                        Thread.sleep(1000 / set.getFrameRate());
                    }
                    catch(InterruptedException iex) {
                        break;
                    }
                }
            }
            catch(Exception ex) {
                logger.error(this, "animation error", ex);
                JOptionPane.showMessageDialog(null, "Error occurred.\n"+ex, 
                                "Error", JOptionPane.ERROR_MESSAGE);
            }
            // Reached on every exit, normal or error, so the direction buttons can start a new
            // animation.
            aniThr = null;
        }
    }

    /** reading thread class */
    class Reader implements Runnable {
        /** url of reading file */
        URL file;

        /** constructor of this class
         * @param file reading url
         */
        Reader(URL file) {
            this.file = file;
        }

        /** thread body */
        public void run() {
            try {
                // READ A IMAGE USING ImageIO
                BufferedImage img = ImageIO.read(file);
                // ImageIO.read returns null when no reader understands the data; nothing is stored
                // then, so a later read tries this URL again.
                if(img != null) {
                    // regist image into map
                    mapImg.put(file.toString(), img);
                    // display name
                    status.setText(0, file.toString());
                }
            }
            catch(Exception ex) {
                // A failure of one image only prints a stack trace; the other readers keep going.
                ex.printStackTrace();
            }
        }
    }

    /** movie controller */
    class MovieThread implements Runnable {
        /** path/filename  */
        String file;

        /** constructor of this class
         * @param file URL of the movie file
         */
        MovieThread(String file) {
            this.file = file;
        }

        /** thread body */
        public void run() {
            try {
                // Generate the output media locators.
                MediaLocator oml;

                // Without a locator the export stops with a console message and no dialog.
                if ((oml = JpegImagesToMovie.createMediaLocator(file)) == null) {
                    System.err.println("Cannot build media locator from: "+file);
                    return;
                }
                // The first image sets the movie's width and height; with no images loaded, get(0)
                // throws, and the catch below reports it.
                BufferedImage img = (BufferedImage)vecImg.get(0);

                JpegImagesToMovie imageToMovie = new JpegImagesToMovie();
                // The content type is passed on only when the settings define one.
                if(set.getContentType() != null) {
                    imageToMovie.setContentType(set.getContentType());
                }
                List<Image> vec = new ArrayList<Image>();
                for(int i=0 ; i<vecImg.size() ; i++) {
                    // Frames are taken only from the marked range, with -1 meaning no bound; with
                    // start 2, end 5 and 10 images, indices 2 through 5 give four frames.
                    if(nStart >= 0 && i < nStart) {
                        continue;
                    }
                    if(nEnd >= 0 && i > nEnd) {
                        break;
                    }
                    vec.add(vecImg.get(i));
                }
                // All frames use the frame rate from the settings, the same rate the animation
                // uses.
                imageToMovie.makeMovie(img.getWidth(), img.getHeight(),
                                       set.getFrameRate(), vec, oml);
            }
            catch(Exception ex) {
                logger.error(this, "make movie error", ex);
                JOptionPane.showMessageDialog(null, "Error occurred.\n"+ex, 
                                "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /** write thread class */
    class WriteThread implements Runnable {
        /** path of output file */
        String path;

        /** constructor of this class
         * @param file output folder or a file in it
         */
        WriteThread(File file) {
            // A chosen directory is used as is; for a file, its parent directory is the target.
            if(file.isDirectory()) {
                path = file.toString();
            }
            else {
                path = file.getParent();
            }
            System.out.println("write to "+path);
        }

        /** thread body */
        public void run() {
            try {
                BufferedImage img;
                // lock the map while reader threads add images
                synchronized(mapImg) {
                    // Iterating the keys of a synchronized map needs the lock on the map itself;
                    // holding it also blocks Reader threads from adding images during the write.
                    Iterator<String> itr = mapImg.keySet().iterator();
                    while(itr.hasNext() && !Thread.currentThread().isInterrupted()) {
                        // extract the next image
                        String url = itr.next();
                        img = (BufferedImage)mapImg.get(url);
                        if(img == null) {
                            return;
                        }
                        // The name is the target folder plus the last "/" segment of the URL,
                        // slash included; a URL ending in /a.jpg under folder out gives out/a.jpg.
                        String name = path+url.substring(url.lastIndexOf("/"));
                        File file = new File(name);
                        System.out.println(file);
                        try {
                            // Every image is written as JPEG whatever its source format; a failure
                            // on one file is logged and the loop moves on to the next.
                            ImageIO.write(img, "jpeg", file);
                        }
                        catch(Exception ex) {
                            logger.error(this, "write file error", ex);
                        }
                    }
                }
            }
            catch(Exception ex) {
                logger.error(this, "write file error", ex);
                JOptionPane.showMessageDialog(null, "Error occurred.\n"+ex, 
                                "Error", JOptionPane.ERROR_MESSAGE);
            }
            // Reached after the loop or the catch, leaving writeThr null once the work ends.
            writeThr = null;
        }
    }

   /** main controller to read image files from the source URL */
    class ReaderController implements Runnable {
        /** flag of force break */
        boolean bBreak = false;

        /** thread body */
        public void run() {
            // Holds the reader threads started so far; they are pruned as they finish.
            List<Thread> vecThr = new Vector<Thread>();
            int nRetry;

            // ENABLE THE CONTROL
            readEnabled(true);
            try {
                ISource src = set.getSource();
                // url address of the source
                src.setUrl(new URL(set.getUrl()));

                Image img;
                int num = 0;
                // list url of image files
                listUrl = src.listURL();

                // read all file of list
                for(int i=0 ; i<listUrl.size() && !bBreak && 
                        !Thread.currentThread().isInterrupted() ; 
                    i++, num++) {
                    URL file = listUrl.get(i);
                    // URLs already held in the map are skipped, so a second read only fetches
                    // images that failed or are new.
                    img = mapImg.get(file.toString());
                    // read only non-readed file
                    if(img == null) {
                        // Throttling: finished threads are removed, then the loop polls every 50
                        // ms until fewer than the configured reader count are alive. With a limit
                        // of 4 and 4 live threads it keeps sleeping; an interrupt during the sleep
                        // sets bBreak, which ends the outer loop after this read is started.
                        for(;;) {
                            // remove finished threads
                            for(int j=0 ; j<vecThr.size() ; j++) {
                                Thread thr = vecThr.get(j);
                                if(!thr.isAlive()) {
                                    vecThr.remove(j);
                                }
                            }
                            if(vecThr.size() < set.getReader()) {
                                break;
                            }
                            try {
                                Thread.sleep(50);
                            }
                            catch(Exception ex) {
                                bBreak = true;
                                break;
                            }
                        }
                        // READ AN IMAGE
                        System.out.println(""+file);
                        Reader rd = new Reader(file);
                        Thread thr = new Thread(rd);
                        thr.start();
                        vecThr.add(thr);

                        // FIRST READ
                        slider.setMaximum(num);
                        if(!bShow) {
                            showImage(num);
                        }
                        slider.setValue(set.getPosition());
                    }
                }
                status.setText(0, "");
            }
            catch(Exception ex) {
                logger.error(this, "read error", ex);
                JOptionPane.showMessageDialog(null, "Error occurred.\n"+ex, 
                                "Error", JOptionPane.ERROR_MESSAGE);
            }
            finally {
                // wait for all threads is completed
                nRetry = 0;
                for(;;) {
                    for(int j=0 ; j<vecThr.size() ; j++) {
                        Thread thr = vecThr.get(j);
                        if(!thr.isAlive()) {
                            vecThr.remove(j);
                        }
                    }
                    if(vecThr.size() == 0 || nRetry > 600) {
                        break;
                    }
                    try {
                        Thread.sleep(50);
                    }
                    catch(Exception ex) {}
                    nRetry++;
                }

                // extract into vector
                Image img;
                // vecImg is rebuilt from the map in key order while holding the map lock, so it
                // holds every image loaded so far, including ones from earlier reads.
                vecImg.clear();
                synchronized(mapImg) {
                    Iterator<String> itr = mapImg.keySet().iterator();
                    while(itr.hasNext()) {
                        String key = itr.next();
                        img = mapImg.get(key);
                        if(img != null) {
                            vecImg.add(img);
                        }
                    }
                }
                // final maximum
                if(vecImg.size() > 0) {
                    // With no images, the maximum is left unchanged, avoiding a maximum of -1.
                    slider.setMaximum(vecImg.size()-1);
                }
                // show the image at the position
                showImage(set.getPosition());
                // Cleared before the menu is re-enabled, so a new read can be started as soon as
                // the start item is enabled again.
                readThr = null;
                // DISABLE READING CONTROL
                readEnabled(false);
            }
        }
    }

    /** slider event listener class */
    class SliderListener implements ChangeListener {
        /** when state of slider is changed
         * @param ev change event
         */
        public void stateChanged(ChangeEvent ev) {
            // show image when changed
            int pos = slider.getValue();
            // The comparison keeps setValue calls from the animation or the reader, which already
            // match the position, from drawing the same image again.
            if(pos != set.getPosition()) {
                set.setPosition(pos);
                showImage(pos);
            }
        }
    }

    /** class for image panel */
    class ImagePanel extends JPanel {
        private static final long serialVersionUID = 1L;
        /** image */
        BufferedImage img;

        /** constructor of this class */
        ImagePanel() {
            // Sets the initial panel size before the frame's layout sizes the center area.
            setSize(640, 550);
        }

        /** set image into this panel
         * @param image image to show
         */
        void setImage(BufferedImage image) {
            img = image;
            // Each non-null image sets the panel's minimum size from the configured width and
            // height; clearing with null leaves it as it was.
            if(image != null) {
                setMinimumSize(new Dimension(set.getWidth(), 
                                             set.getHeight()));
            }
        }

        /** paint
         * @param gr graphics
         */
        public void paint(Graphics gr) {
            gr.setColor(getBackground());
            // The whole panel is filled with its background first, so an empty or smaller image
            // leaves no traces of the previous frame.
            gr.fillRect(0, 0, getWidth(), getHeight());
            if(img == null) {
                return;
            }
            // The image is drawn at its own size from the top-left corner without scaling, so
            // larger images are cut off at the panel edges.
            gr.drawImage(img, 0, 0, img.getWidth(), img.getHeight(), this);
        }
    }

    /** main method
     * @param argv parameter
     */
    public static void main(String[] argv) {
        // LOOK AND FEEL
        try {
            // Uses the platform's native look and feel; a failure is only printed, and the default
            // look is kept.
            UIManager.setLookAndFeel(
                    UIManager.getSystemLookAndFeelClassName());
        } catch (Exception exc) {
            System.err.println("Error loading L&F: " + exc);
        }

        // CREATE CONTROL
        try {
            Sakurajima4 win = new Sakurajima4();
            // The configuration file path comes from the sakurajima.config system property, and
            // only its Sakurajima child is handed to init.
            String file = System.getProperty("sakurajima.config");
            DOMConfiguration config = new DOMConfiguration(file);
            win.init(config.getChild("Sakurajima"));
            win.setVisible(true);
            win.toFront();
        }
        catch(Throwable ex) {
            logger.error(Sakurajima4.class, "initialize error", ex);
            JOptionPane.showMessageDialog(null, "Error occurred.\n"+ex, 
                            "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(9);
        }
    }
}
