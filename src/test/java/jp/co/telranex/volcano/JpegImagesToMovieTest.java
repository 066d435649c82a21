/*
 * Tests JpegImagesToMovie by writing real movie files and parsing them. frames walks the QuickTime
 * atom tree, taking the sample count from stsz and the time scale and length from mdhd. The tests
 * compare those values with the image count and the frame rate. They also check that content types
 * the processor cannot write end in an exception and leave no file behind. images builds the input
 * through FileSource from a temporary folder filled by WindowTestHelper.
 */
package jp.co.telranex.volcano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.awt.Image;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 動画出力のテスト<P>
 */
public class JpegImagesToMovieTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * QuickTime の moov から {サンプル数, 長さ, タイムスケール} を読む。<P>
     * @param file 動画ファイル
     * @return サンプル数、長さ、タイムスケール
     */
    static int[] frames(File file) throws Exception {
        int[] ret = new int[3];
        // ret[0] gets the stsz sample count, ret[1] the mdhd length and ret[2] the time scale; any
        // value stays 0 when its atom is not found.
        atoms(ByteBuffer.wrap(Files.readAllBytes(file.toPath())), 0, (int) file.length(), ret);
        return ret;
    }

    /** アトムを順に読む */
    static void atoms(ByteBuffer b, int pos, int end, int[] ret) {
        while (pos + 8 <= end) {
            // Each atom starts with a 4-byte big-endian size that includes the 8-byte header,
            // followed by a 4-byte type; ByteBuffer is big-endian by default. A size below 8, such
            // as the special values 0 or 1, stops the walk at this level.
            int size = b.getInt(pos);
            String type = new String(new byte[] {b.get(pos + 4), b.get(pos + 5), b.get(pos + 6), b.get(pos + 7)});
            if (size < 8) {
                return;
            }
            // Container atoms on the path moov, trak, mdia, minf, stbl are walked again over their
            // body only, skipping the 8-byte header.
            if ("moov trak mdia minf stbl".contains(type)) {
                atoms(b, pos + 8, pos + size, ret);
            } else if (type.equals("stsz")) {
                // The sample count in stsz follows the header (8 bytes), version and flags (4) and
                // sample size (4), so it sits at offset 16.
                ret[0] = b.getInt(pos + 16);
            } else if (type.equals("mdhd")) {
                // In a version 0 mdhd, the time scale follows the header, version and flags,
                // creation time and modification time at offset 20, and the length follows it at
                // 24.
                ret[2] = b.getInt(pos + 20);
                ret[1] = b.getInt(pos + 24);
            }
            pos += size;
        }
    }

    /**
     * フォルダの画像を FileSource で読む。<P>
     */
    List<Image> images(int n) throws Exception {
        FileSource src = new FileSource();
        src.setUrl(WindowTestHelper.images(tmp.newFolder(), n).toURI().toURL());
        return src.listImage();
    }

    /** 画像一枚に一フレーム、フレームレートどおりの長さの QuickTime になる */
    @Test(timeout = 60000)
    public void quickTimeHoldsOneFramePerImage() throws Exception {
        File file = new File(tmp.getRoot(), "a movie.mov");

        // 4 images at 2 fps should give 4 samples and a length/time-scale ratio of 4/2 = 2.0
        // seconds. The space in the file name checks the unescaping done by createMediaLocator.
        new JpegImagesToMovie().makeMovie(64, 48, 2, images(4),
            JpegImagesToMovie.createMediaLocator(file.toURI().toString()));

        int[] f = frames(file);
        assertEquals(4, f[0]);
        assertEquals(2.0, (double) f[1] / f[2], 0.001);
    }

    /** JMF が書けない種類は例外で終わり、ファイルはできない */
    @Test(timeout = 60000)
    public void unsupportedContentTypesThrow() throws Exception {
        // Each type must throw, and the assertion after the catch requires that no output file was
        // created.
        for (String type : new String[] {"video.mpeg", "video.x-msvideo"}) {
            File file = new File(tmp.getRoot(), "movie");
            JpegImagesToMovie movie = new JpegImagesToMovie();
            movie.setContentType(type);
            try {
                movie.makeMovie(64, 48, 2, images(2),
                    JpegImagesToMovie.createMediaLocator(file.toURI().toString()));
                fail(type);
            } catch (Exception ex) {
            }
            assertFalse(file.exists());
        }
    }
}
