/*
 * Builds synthetic backups holding camera-roll photos and a movie, then checks that
 * NicePhotoGallery splits them into one gallery per month and renders each page with EXIF
 * thumbnails, GPS map links and placeholders. It also checks that a month's files save to a
 * folder. exifJpeg hand-assembles a big-endian TIFF block inside an APP1 segment, so the gallery
 * reads a known thumbnail and known coordinates. Each test writes its backup under the per-test
 * temporary folder, and SummaryPagesTest.page renders the HTML for its assertions.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The photo gallery pages: month galleries with EXIF thumbnails and GPS, saving, and recovery by probing.
 */
public class GalleryPagesTest
{
	static final String ROLL = "CameraRollDomain";

	@TempDir
	File tmp;

	/**
	 * Encodes an all-black size-by-size RGB image with ImageIO, giving valid JPEG bytes whose
	 * content differs by size, for both thumbnails and main images.
	 */
	static byte[] jpeg(int size) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/**
	 * Writes one 12-byte TIFF IFD entry: tag, type, count, then the value or offset, in the
	 * buffer's big-endian order. A value shorter than four bytes sits in the high-order bytes,
	 * which is why callers shift it left.
	 */
	static void entry(ByteBuffer b, int tag, int type, int count, int value)
	{
		b.putShort((short) tag).putShort((short) type).putInt(count).putInt(value);
	}

	/**
	 * A JPEG with an Exif APP1 segment (big-endian TIFF): IFD0 pointing to a GPS IFD at 51.5 N,
	 * 2.25 W, and IFD1 holding the JPEG thumbnail.
	 */
	static byte[] exifJpeg(byte[] thumb) throws Exception
	{
		// 170 is the TIFF block before the thumbnail: the 8-byte header, IFD0 of 18 bytes ending
		// at 26, the GPS IFD of 54 bytes ending at 80, six rationals of 48 bytes ending at 128,
		// and IFD1 of 42 bytes ending at 170, where the thumbnail starts.
		ByteBuffer t = ByteBuffer.allocate(170 + thumb.length);
		// Header: MM for big-endian order, the 42 marker, and IFD0 at offset 8; every offset below
		// counts from this header.
		t.put(new byte[] { 'M', 'M' }).putShort((short) 42).putInt(8);
		t.putShort((short) 1); // IFD0 at 8
		// Tag 0x8825 of type LONG points to the GPS IFD at offset 26.
		entry(t, 0x8825, 4, 1, 26);
		// Next-IFD link of IFD0, making IFD1 at 128 the thumbnail directory.
		t.putInt(128);
		t.putShort((short) 4); // GPS IFD at 26
		// Latitude reference: ASCII of count 2, the letter followed by its terminating zero,
		// packed into the value field.
		entry(t, 1, 2, 2, 'N' << 24);
		// Latitude as three RATIONALs at offset 80: 51/1, 30/1, 0/1, i.e. 51 degrees 30 minutes,
		// which the page shows as 51.5.
		entry(t, 2, 5, 3, 80);
		entry(t, 3, 2, 2, 'W' << 24);
		// Longitude rationals at 104 read 2/1, 15/1, 0/1, so 2.25 degrees; with reference W the
		// map link carries -2.25.
		entry(t, 4, 5, 3, 104);
		// A zero next-IFD link ends the GPS directory; the rational data follows it directly.
		t.putInt(0);
		for (int v : new int[] { 51, 1, 30, 1, 0, 1, 2, 1, 15, 1, 0, 1 }) // rationals at 80 and 104
			t.putInt(v);
		t.putShort((short) 3); // IFD1 at 128
		// Compression (SHORT) set to 6, the JPEG value, left-aligned in the value field.
		entry(t, 0x103, 3, 1, 6 << 16);
		// Thumbnail offset 170 and its length tell the reader where the embedded JPEG lies within
		// the TIFF block.
		entry(t, 0x201, 4, 1, 170);
		entry(t, 0x202, 4, 1, thumb.length);
		t.putInt(0);
		t.put(thumb);

		byte[] main = jpeg(16);
		// The extra 10 bytes are the APP1 marker, its 2-byte length and the 6-byte Exif header.
		ByteBuffer j = ByteBuffer.allocate(main.length + 10 + t.capacity());
		// Keeps the SOI marker first, then APP1, whose length counts itself (2), the Exif header
		// (6) and the TIFF block; it is a 16-bit field, so the thumbnail must keep that total
		// under 65536.
		j.put(main, 0, 2).putShort((short) 0xFFE1).putShort((short) (8 + t.capacity()));
		// The main image's remaining segments follow the inserted APP1 segment.
		j.put(new byte[] { 'E', 'x', 'i', 'f', 0, 0 }).put(t.array()).put(main, 2, main.length - 2);
		return j.array();
	}

	@Test
	void monthGalleriesWithThumbnailGpsAndSave() throws Exception
	{
		TestBackup tb = new TestBackup(new File(tmp, "b"), true);
		byte[] thumb = jpeg(4);
		byte[] plain = jpeg(8);
		byte[] movie = { 0, 0, 0, 24, 'f', 't', 'y', 'p' };
		tb.addFile(ROLL, "Media/DCIM/100APPLE/IMG_0001.JPG", exifJpeg(thumb)).birth = 1586952000L; // 15 Apr 2020
		tb.addFile(ROLL, "Media/DCIM/100APPLE/IMG_0002.JPG", plain).birth = 1615809600L; // 15 Mar 2021
		// The eight bytes form an ftyp box header, copied verbatim on save. Born ten minutes
		// before IMG_0002, yet the March page places it after that photo, so listing does not
		// follow ascending birth time.
		tb.addFile(ROLL, "Media/DCIM/100APPLE/IMG_0003.MOV", movie).birth = 1615809000L;
		tb.addFile("HomeDomain", "Library/Other/pic.jpg", plain).birth = 1615809600L; // not camera roll
		// Of these two .thumb files, only the first, under the WA domain's Library/Media, should
		// pass WhatsAppFilter at the end.
		tb.addFile("AppDomain-net.whatsapp.WhatsApp", "Library/Media/Profile/1.thumb", plain);
		tb.addFile("AppDomain-com.example.app", "Library/Caches/other.thumb", plain);
		MBDB mbdb = MBDB.readBackupManifest(tb.write());

		// Only camera-roll files from two distinct months pass CameraRollFilter, so two galleries
		// result and the HomeDomain picture is dropped.
		ArrayList<NicePhotoGallery> galleries = NicePhotoGallery.getMultiGalleryByMonth(mbdb, tb.dir, new NicePhotoGallery.CameraRollFilter(), "Camera Roll");
		assertEquals(2, galleries.size());
		// In calendar order, which is not the order of the titles as text.
		assertEquals("4/2020 Camera Roll", galleries.get(0).getTitle());
		assertEquals("3/2021 Camera Roll", galleries.get(1).getTitle());

		String apr = SummaryPagesTest.page(galleries.get(0), tb.dir, false);
		assertTrue(apr.contains("href=\"galry://CameraRollDomain/Media%2FDCIM%2F100APPLE%2FIMG_0001.JPG\""));
		// IMG_0001 shows its embedded EXIF thumbnail inline as a base64 data URI.
		assertTrue(apr.contains("<img src=\"data:image;base64," + Base64.encodeBase64String(thumb) + "\""));
		// Coordinates come from the GPS IFD built in exifJpeg, the west reference negating the
		// longitude.
		assertTrue(apr.contains("href=\"https://maps.google.com/maps?q=51.5,-2.25\""));
		// The hide script is absent here and present on March's page, which has no GPS data.
		assertFalse(apr.contains("IMG_0002") || apr.contains("$('#gpsdisc').hide()"));

		String mar = SummaryPagesTest.page(galleries.get(1), tb.dir, false);
		// IMG_0002 has no EXIF thumbnail, so it gets a genthumb placeholder carrying its domain
		// and path.
		assertTrue(mar.contains("thmb-domain=\"CameraRollDomain\" thmb-path=\"Media/DCIM/100APPLE/IMG_0002.JPG\" class=\"genthumb\""));
		// The movie gets the bundled video icon instead of a thumbnail.
		assertTrue(mar.contains("<img src=\"" + Util.getHTMLResURL("/res/browser_html/video.png") + "\""));
		assertTrue(mar.indexOf("IMG_0002.JPG") < mar.indexOf("IMG_0003.MOV"));
		assertTrue(mar.contains("$('#gpsdisc').hide()"));
		assertFalse(mar.contains("pic.jpg") || mar.contains("maps.google"));

		File saveDir = new File(tmp, "save/gallery");
		// Saved names prefix the DCIM folder, e.g. 100APPLE_IMG_0002.JPG, and only March's two
		// files are written.
		assertTrue(galleries.get(1).doCustomSave(saveDir.getPath(), null, false, tb.dir, "BID"));
		assertArrayEquals(plain, FileUtils.readFileToByteArray(new File(saveDir, "100APPLE_IMG_0002.JPG")));
		assertArrayEquals(movie, FileUtils.readFileToByteArray(new File(saveDir, "100APPLE_IMG_0003.MOV")));
		assertEquals(2, saveDir.list().length);

		// A photo that can't be written is reported, once the others are saved.
		File blocked = new File(tmp, "save/blocked");
		// A directory occupying the photo's target name makes its write fail.
		new File(blocked, "100APPLE_IMG_0002.JPG").mkdirs();
		// fail() throws an AssertionError, which this RuntimeException catch does not swallow, so
		// the test passes only if doCustomSave itself throws.
		try { galleries.get(1).doCustomSave(blocked.getPath(), null, false, tb.dir, "BID"); fail(); } catch (RuntimeException e) {}
		assertArrayEquals(movie, FileUtils.readFileToByteArray(new File(blocked, "100APPLE_IMG_0003.MOV")));

		// Only WhatsApp's own .thumb files are WhatsApp media.
		String wa = SummaryPagesTest.page(new NicePhotoGallery(mbdb, tb.dir, new NicePhotoGallery.WhatsAppFilter(), "WhatsApp Media"), tb.dir, false);
		assertTrue(wa.contains("Profile/1.thumb") && !wa.contains("other.thumb"));
	}

	@Test
	void cameraRecoveryProbesCameraRollFolders() throws Exception
	{
		TestBackup tb = new TestBackup(new File(tmp, "b"), false);
		tb.addFile(ROLL, "Media/DCIM/100APPLE/IMG_0001.JPG", jpeg(8));
		// A second DCIM folder and a lowercase extension must both be found.
		tb.addFile(ROLL, "Media/DCIM/102APPLE/IMG_0042.mov", new byte[] { 1 });
		tb.write();
		// Nothing is read from the manifest: the summary finds the files by their names alone.
		String html = SummaryPagesTest.page(new CameraRecoveryGallery(tb.dir), tb.dir, false);
		assertTrue(html.contains("href=\"galry://CameraRollDomain/Media%2FDCIM%2F100APPLE%2FIMG_0001.JPG\""));
		assertTrue(html.contains("href=\"galry://CameraRollDomain/Media%2FDCIM%2F102APPLE%2FIMG_0042.mov\""));
	}
}
