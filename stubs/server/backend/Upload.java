// Stand-in backend (test code): a file uploaded to BackendServer, served back under /files/.
package backend;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

final class Upload {
	String type, ext;
	byte[] data;
	int width, height, audioLength;

	Upload(String fileName, String type, byte[] data) {
		int dot = fileName.lastIndexOf('.');
		this.ext = dot >= 0 ? fileName.substring(dot).toLowerCase().replaceAll("[^.a-z0-9]", "") : "";
		this.type = type != null && !type.startsWith("application/octet-stream") ? type : guessType(ext);
		this.data = data;
		try {
			ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (readers.hasNext()) {
				ImageReader reader = readers.next();
				reader.setInput(in);
				width = reader.getWidth(0);
				height = reader.getHeight(0);
				this.type = "image/" + reader.getFormatName().toLowerCase();
			}
		} catch (IOException e) {
			// not an image: no size
		}
	}

	private static String guessType(String ext) {
		if (ext.equals(".amr")) {
			return "audio/amr";
		} else if (ext.equals(".mp3")) {
			return "audio/mpeg";
		}
		return "application/octet-stream";
	}
}
