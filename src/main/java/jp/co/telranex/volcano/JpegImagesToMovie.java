/*
 * Builds a movie file from a list of AWT images through JMF. makeMovie wraps the list in an
 * ImageDataSource whose single ImageStream draws each image onto a width-by-height RGB canvas and
 * hands it over as one JPEG buffer per pull. The processor built on that source is taken through
 * Configured and Realized, its one track gets the first format it offers, and a DataSink writes
 * the processor's output to the given MediaLocator. The JMF callbacks controllerUpdate and
 * dataSinkUpdate set the shared flags under lock and wake the thread blocked in makeMovie or
 * waitForState. An instance therefore runs one movie at a time, and makeMovie resets the flags
 * before it starts.
 */
package jp.co.telranex.volcano;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.util.List;

import javax.imageio.ImageIO;
import javax.media.Buffer;
import javax.media.Controller;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.media.Time;
import javax.media.control.TrackControl;
import javax.media.datasink.DataSinkErrorEvent;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.media.datasink.EndOfStreamEvent;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.FileTypeDescriptor;
import javax.media.protocol.PullBufferDataSource;
import javax.media.protocol.PullBufferStream;

/**
 * 画像のリストをJPEGのフレームにして動画を作成するクラス<P>
 *
 */
public class JpegImagesToMovie implements ControllerListener, DataSinkListener {

    /** 出力のコンテントタイプ */
    String contentType = FileTypeDescriptor.QUICKTIME;

    /** イベントを待ち合わせるロック */
    Object lock = new Object();
    /** プロセッサーがエラーになった場合はtrue */
    boolean bFailed = false;
    /** メディアの終わりに達した場合はtrue */
    boolean bEndOfMedia = false;
    /** データシンクが終わった場合はtrue */
    boolean bSinkDone = false;
    /** データシンクのエラー */
    String sinkError;

    /**
     * 出力ファイルのMediaLocatorを作成する。<P>
     * @param url 出力ファイルのURL
     * @return MediaLocator 作成できない場合はnull
     */
    public static MediaLocator createMediaLocator(String url) {
        // new File(new URI(url)) turns percent escapes into plain characters, so
        // file:/tmp/a%20movie.mov becomes the locator file:/tmp/a movie.mov; a null, malformed or
        // non-file URL lands in the catch.
        try {
            // JMFはURLのエスケープを解かないので、ファイルのパスにする。
            return new MediaLocator("file:" + new File(new URI(url)).getPath());
        } catch (Exception ex) {
            // A null here is the only sign of any failure above, and the caller receives it in
            // place of a locator.
            return null;
        }
    }

    /**
     * コンテントタイプを設定する。<P>
     * @param type コンテントタイプ（video.quicktime など）
     */
    public void setContentType(String type) {
        // Read only when makeMovie builds its ContentDescriptor, so a change applies to the next
        // call; a type the processor cannot output ends that call with an exception.
        contentType = type;
    }

    /**
     * 動画を作成する。<P>
     * @param width 幅
     * @param height 高さ
     * @param frameRate フレームレート（毎秒の画像数）
     * @param images 画像のリスト
     * @param out 出力先
     * @throws Exception 動画を作成できない場合
     */
    public void makeMovie(int width, int height, int frameRate,
        List<Image> images, MediaLocator out) throws Exception {

        // 前の作成のイベントの状態を消す。
        bFailed = false;
        // Without these resets, a second call on the same instance would see the previous run's
        // end flags and stop waiting at once.
        bEndOfMedia = false;
        bSinkDone = false;
        sinkError = null;

        // 画像のデータソースからプロセッサーを作成する。
        ImageDataSource ids = new ImageDataSource(width, height, frameRate, images);
        // The listener has to be registered before configure and realize, because waitForState
        // only wakes on the notifyAll that controllerUpdate sends.
        Processor p = Manager.createProcessor(ids);
        p.addControllerListener(this);
        // Declared outside the try so that the finally block closes the sink only once it has been
        // created.
        DataSink sink = null;
        try {
            // コンフィグする。
            p.configure();
            // configure and realize are asynchronous in JMF; waitForState blocks until the state
            // is reached or a ControllerErrorEvent sets bFailed.
            if (!waitForState(p, Processor.Configured)) {
                throw new Exception("Failed to configure the processor.");
            }

            // 出力のコンテントタイプを設定する。
            if (p.setContentDescriptor(new ContentDescriptor(
                ContentDescriptor.mimeTypeToPackageName(contentType))) == null) {
                // setContentDescriptor returns null when the processor cannot produce the
                // requested container.
                throw new Exception("Not supported content type: " + contentType);
            }

            // トラックのフォーマットを設定する。
            TrackControl[] tcs = p.getTrackControls();
            // Only track 0 is touched because ImageDataSource exposes a single stream; an empty
            // format list means no encoding path for this container.
            Format[] f = tcs[0].getSupportedFormats();
            if (f == null || f.length == 0) {
                throw new Exception("No format for the track: " + contentType);
            }
            tcs[0].setFormat(f[0]);

            // リアライズする。
            p.realize();
            // A realized processor is required before getDataOutput can be used below.
            if (!waitForState(p, Controller.Realized)) {
                throw new Exception("Failed to realize the processor.");
            }

            // データシンクを作成する。
            sink = Manager.createDataSink(p.getDataOutput(), out);
            sink.addDataSinkListener(this);
            sink.open();

            // 書き込む。
            p.start();
            // Once started, the processor pulls frames through ImageStream.read and the sink
            // writes whatever the processor produces.
            sink.start();

            // メディアの終わりまで待つ。
            synchronized (lock) {
                // Waits for the EOM buffer from read, for a processor error, or for the sink to
                // end early on a DataSinkErrorEvent.
                while (!bEndOfMedia && !bFailed && !bSinkDone) {
                    lock.wait();
                }
            }
            // プロセッサーを止めて閉じると、データシンクがファイルを仕上げる。
            p.stop();
            p.close();
            synchronized (lock) {
                // This second wait lets the sink report EndOfStream once the processor has closed;
                // a sink error also sets bSinkDone, and a processor error ends the wait as well.
                while (!bSinkDone && !bFailed) {
                    lock.wait();
                }
            }
        } finally {
            // On the normal path the processor is already closed by this point; the finally covers
            // the exception paths so that neither the processor nor the sink stays open.
            p.close();
            if (sink != null) {
                sink.close();
            }
        }
        // A processor failure and a sink failure both end in this one exception; sinkError carries
        // the text of the DataSinkErrorEvent when the sink failed.
        if (bFailed || sinkError != null) {
            throw new Exception("Failed to write the movie: " + sinkError);
        }
    }

    /**
     * プロセッサーが状態に達するのを待つ。<P>
     * @param p プロセッサー
     * @param state 状態
     * @return 達した場合はtrue
     * @throws InterruptedException 割り込まれた場合
     */
    boolean waitForState(Processor p, int state) throws InterruptedException {
        // The state is re-checked in a loop because notifyAll fires on every controller event, not
        // only the one awaited; JMF states are ordered ints, so any later state also ends the
        // wait.
        synchronized (lock) {
            while (p.getState() < state && !bFailed) {
                lock.wait();
            }
        }
        // Returns false whenever a ControllerErrorEvent has arrived, even if the state was reached
        // as well.
        return !bFailed;
    }

    /**
     * プロセッサーのイベントを処理する。<P>
     * @param ev イベント
     */
    public void controllerUpdate(ControllerEvent ev) {
        // Runs on a JMF thread; every event wakes the waiters, who then re-check the flags and
        // p.getState().
        synchronized (lock) {
            if (ev instanceof ControllerErrorEvent) {
                bFailed = true;
            } else if (ev instanceof EndOfMediaEvent) {
                bEndOfMedia = true;
            }
            lock.notifyAll();
        }
    }

    /**
     * データシンクのイベントを処理する。<P>
     * @param ev イベント
     */
    public void dataSinkUpdate(DataSinkEvent ev) {
        // A sink error also counts as done, so that both waits in makeMovie end, and its text is
        // kept for the final exception.
        synchronized (lock) {
            if (ev instanceof EndOfStreamEvent) {
                bSinkDone = true;
            } else if (ev instanceof DataSinkErrorEvent) {
                sinkError = ev.toString();
                bSinkDone = true;
            }
            lock.notifyAll();
        }
    }

    /**
     * 画像のリストを読み出すデータソース<P>
     *
     */
    class ImageDataSource extends PullBufferDataSource {

        /** 画像のストリーム */
        ImageStream[] streams;

        /**
         * コンストラクタ。<P>
         * @param width 幅
         * @param height 高さ
         * @param frameRate フレームレート
         * @param images 画像のリスト
         */
        ImageDataSource(int width, int height, int frameRate, List<Image> images) {
            // One stream means one video track, the tcs[0] that makeMovie configures.
            streams = new ImageStream[] {
                new ImageStream(width, height, frameRate, images) };
        }

        public PullBufferStream[] getStreams() {
            return streams;
        }

        public String getContentType() {
            // RAW marks the source as already holding track data; the actual frame format comes
            // from ImageStream.getFormat.
            return ContentDescriptor.RAW;
        }

        /**
         * The images are already in memory, so connect, disconnect, start and stop have no work to
         * do.
         */
        public void connect() {
        }

        public void disconnect() {
        }

        public void start() {
        }

        public void stop() {
        }

        public Time getDuration() {
            // The length is reported as unknown; the end is signalled by the EOM buffer from read.
            return DURATION_UNKNOWN;
        }

        public Object[] getControls() {
            return new Object[0];
        }

        public Object getControl(String type) {
            return null;
        }
    }

    /**
     * 画像を順にJPEGのフレームにするストリーム<P>
     *
     */
    class ImageStream implements PullBufferStream {

        /** 幅 */
        int width;
        /** 高さ */
        int height;
        /** フレームレート */
        int frameRate;
        /** 画像のリスト */
        List<Image> images;
        /** 次の画像のインデックス */
        int idx = 0;
        /** JPEGのフォーマット */
        VideoFormat format;

        /**
         * コンストラクタ。<P>
         * @param width 幅
         * @param height 高さ
         * @param frameRate フレームレート
         * @param images 画像のリスト
         */
        ImageStream(int width, int height, int frameRate, List<Image> images) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.images = images;
            // The arguments are JPEG encoding, the frame size in pixels, NOT_SPECIFIED as the
            // maximum data length (the JPEG size varies per frame), byte arrays as the data type,
            // and frames per second.
            format = new VideoFormat(VideoFormat.JPEG, new Dimension(width, height),
                Format.NOT_SPECIFIED, Format.byteArray, frameRate);
        }

        /**
         * 次の画像をJPEGにして読み出す。<P>
         * @param buf バッファ
         * @throws java.io.IOException エンコードできない場合
         */
        public void read(Buffer buf) throws java.io.IOException {
            // 全ての画像を読み出した場合
            if (idx >= images.size()) {
                // After the last image, an empty buffer flagged EOM marks the end of the media;
                // with an empty list this happens on the first read, which gives zero frames.
                buf.setEOM(true);
                buf.setOffset(0);
                buf.setLength(0);
                return;
            }
            // 画像を動画の大きさのRGBに描いてJPEGにする。
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            // drawImage scales each image to the movie size, so an image of any other size is
            // stretched to exactly width by height.
            Graphics gr = img.getGraphics();
            gr.drawImage(images.get(idx), 0, 0, width, height, null);
            gr.dispose();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Each frame is encoded on its own, so every buffer is a complete JPEG image.
            ImageIO.write(img, "jpeg", bos);
            byte[] data = bos.toByteArray();

            buf.setData(data);
            buf.setOffset(0);
            buf.setLength(data.length);
            buf.setFormat(format);
            buf.setSequenceNumber(idx);
            // Timestamps are in nanoseconds: frame 3 at 2 fps gives 3*1000000000/2 = 1500000000.
            // The long literal keeps idx*10^9 from overflowing an int, and a frameRate of 0 throws
            // ArithmeticException here.
            buf.setTimeStamp(idx * 1000000000L / frameRate);
            // Every frame is a key frame, since each JPEG decodes without the others.
            buf.setFlags(buf.getFlags() | Buffer.FLAG_KEY_FRAME);
            // idx advances only after a successful encode, so an IOException from ImageIO does not
            // skip the image.
            idx++;
        }

        public boolean willReadBlock() {
            // Each frame is produced synchronously inside read, so a read never has to wait for
            // data.
            return false;
        }

        public Format getFormat() {
            return format;
        }

        public ContentDescriptor getContentDescriptor() {
            return new ContentDescriptor(ContentDescriptor.RAW);
        }

        public long getContentLength() {
            return LENGTH_UNKNOWN;
        }

        public boolean endOfStream() {
            // Uses the same test as read, so the end of the stream coincides with the EOM buffer.
            return idx >= images.size();
        }

        public Object[] getControls() {
            return new Object[0];
        }

        public Object getControl(String type) {
            return null;
        }
    }
}
