/*
 * Wraps a multipart entity so every byte it writes is counted and checked against cancellation.
 * writeTo hands the parent's serializer a counting stream, which asks the ProgressListener before
 * each write and gives it the running total after.
 */
package com.mibetor.uploader.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

final class CountingMultipartEntity extends MultipartEntity {
	private final ProgressListener mListener;

	public CountingMultipartEntity(final ProgressListener listener) {
		super();
		mListener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream, mListener));
	}

	static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener mListener;
		private long mBytes;
		
		public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
			super(out);
			mListener = listener;
			mBytes = 0;
		}

		@Override
		public void write(final byte[] b, int off, int len) throws IOException {
			// The check comes before the bytes go out; the thrown IOException aborts the entity
			// write and, with it, the whole request.
			if (mListener.cancelled()) {
				throw new IOException("Upload is cancelled by a user.");
			}
			out.write(b, off, len);
			mBytes += len;
			// The listener receives the cumulative count since the stream was created, not this
			// chunk's length.
			mListener.transferred(mBytes);
		}

		@Override
		public void write(int b) throws IOException {
			if (mListener.cancelled()) {
				throw new IOException("Upload is cancelled by a user.");
			}
			out.write(b);
			mBytes++;
			mListener.transferred(mBytes);
		}
	}
	
	interface ProgressListener {
		public boolean cancelled();
		public void transferred(long num);
	}
}
