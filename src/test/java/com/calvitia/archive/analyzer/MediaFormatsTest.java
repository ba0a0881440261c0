/*
 * Checks audio, image and video analysis on media files produced during the test. The MP3 is
 * tagged with jaudiotagger, the JPEG gets an EXIF orientation through Sanselan, and the clip is
 * rendered by an external encoder. The video test is skipped when the encoder cannot run. Each
 * file goes through AnalyzerFixture and is looked up by one property before its values are
 * checked.
 */
package com.calvitia.archive.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.analyzer.image.ImageSchema;
import com.calvitia.archive.analyzer.video.VideoSchema;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;

public class MediaFormatsTest implements ArchiveSchema, ImageSchema, VideoSchema {

	@Rule
	public AnalyzerFixture fx = new AnalyzerFixture();

	@Test
	public void mp3Tags() throws Exception {
		// silent MPEG-1 layer III frames, 128 kbit/s at 44.1 kHz: 417 bytes each
		File file = new File(fx.folder.getRoot(), "song.mp3");
		FileOutputStream out = new FileOutputStream(file);
		// 40 frames of 417 bytes, 16680 bytes in all, with only the three header bytes set and the
		// rest zero.
		for (int i = 0; i < 40; i++) {
			byte[] frame = new byte[417];
			frame[0] = (byte) 0xff;
			frame[1] = (byte) 0xfb;
			frame[2] = (byte) 0x90;
			out.write(frame);
		}
		out.close();
		AudioFile audio = AudioFileIO.read(file);
		Tag tag = audio.getTagOrCreateAndSetDefault();
		tag.setField(FieldKey.TITLE, "Aardvark song");
		tag.setField(FieldKey.ARTIST, "Meerkats");
		tag.setField(FieldKey.ALBUM, "Savanna");
		// commit writes the tag into the file on disk, so the file is stored with store(File)
		// rather than from bytes.
		audio.commit();
		fx.store(file);

		ArchivedData mp3 = fx.findOne(fx.words(CREATOR, "meerkats"));
		assertEquals("audio", mp3.getValue(CONTENT_TYPE));
		assertEquals("Aardvark song", mp3.getValue(TITLE));
		// The expected summary joins the artist and the album with ' - '.
		assertEquals("Meerkats - Savanna", mp3.getValue(SUMMARY));
	}

	@Test
	public void jpegWithExifOrientation() throws Exception {
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		// A black 40 by 20 image, encoded with no EXIF data.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", plain);
		TiffOutputSet exif = new TiffOutputSet();
		exif.getOrCreateRootDirectory().add(
				org.apache.sanselan.formats.tiff.write.TiffOutputField.create(TiffConstants.TIFF_TAG_ORIENTATION,
						exif.byteOrder, Integer.valueOf(ORIENTATION_90)));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Copies the image data unchanged and adds the EXIF set, which holds only the orientation
		// tag.
		new ExifRewriter().updateExifMetadataLossless(plain.toByteArray(), jpeg, exif);
		fx.store("photo.jpg", jpeg.toByteArray());

		ArchivedData photo = fx.findOne(CONTENT_SUB_TYPE.getQuery("jpeg"));
		assertEquals(Integer.valueOf(ORIENTATION_90), photo.getValue(ORIENTATION));
		// With the 90-degree orientation, the expected width and height are the pixel height and
		// width swapped: 20 and 40.
		assertEquals(Integer.valueOf(20), photo.getValue(WIDTH));
		assertEquals(Integer.valueOf(40), photo.getValue(HEIGHT));
		assertNotNull(photo.getValue(THUMBNAIL));
	}

	@Test
	public void videoThroughFfmpeg() throws Exception {
		File file = new File(fx.folder.getRoot(), "clip.avi");
		Process ffmpeg;
		try {
			// Renders a 2-second 64x48 test pattern at 10 frames per second as MPEG-4; inheritIO
			// sends the encoder's output to the test console.
			ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i",
					"testsrc=duration=2:size=64x48:rate=10", "-c:v", "mpeg4", file.getPath()).inheritIO().start();
		} catch (Exception e) {
			ffmpeg = null;
		}
		// If the encoder is missing or exits non-zero, the assumption fails and the test is
		// skipped rather than failed. waitFor runs only when the process started.
		Assume.assumeTrue("ffmpeg is needed", ffmpeg != null && ffmpeg.waitFor() == 0);
		fx.store(file);

		ArchivedData clip = fx.findOne(CONTENT_TYPE.getQuery("video"));
		assertEquals(Integer.valueOf(64), clip.getValue(WIDTH));
		// The duration is checked only as a lower bound, not as an exact value.
		assertTrue(clip.getValue(DURATION) >= 1900);
		assertNotNull(clip.getValue(THUMBNAIL));
	}
}
