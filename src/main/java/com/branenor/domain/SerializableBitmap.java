package com.branenor.domain;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Holds a widget's picture so the widget can be written to the phone: the bitmap is stored as PNG
 * bytes, and no picture as none.
 */
public class SerializableBitmap implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient Bitmap bitPicture;

	public Bitmap getBitPicture() {
		return bitPicture;
	}

	public void setBitPicture(Bitmap bitPicture) {
		this.bitPicture = bitPicture;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		byte[] bytes = null;
		if (bitPicture != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitPicture.compress(Bitmap.CompressFormat.PNG, 100, stream);
			bytes = stream.toByteArray();
		}
		out.writeObject(bytes);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		byte[] bytes = (byte[]) in.readObject();
		if (bytes != null)
			bitPicture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
