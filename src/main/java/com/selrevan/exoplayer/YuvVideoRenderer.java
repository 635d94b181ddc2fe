/*
 * Software video decoder base that keeps decoded frames as Y, U and V planes and draws them with
 * OpenGL ES 2.0 on a dedicated render thread. The constructor preallocates four input buffers and
 * a pool of subclass-made output buffers. configure then reads the frame size, asks the subclass
 * for the crop from the codec-specific data, and starts a RenderThread. That thread builds a
 * GlYuvRenderer with one set of Y, U and V textures per pool slot. flush clears every slot's inUse
 * flag, and release stops the render thread, whose exit frees the GL objects.
 */
package com.selrevan.exoplayer;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

abstract class YuvVideoRenderer extends SoftwareCodec
{
	static abstract class OutputBuffer
	{
		/**
		 * Cleared for all slots by flush; the code here never sets it.
		 */
		boolean inUse;
	}

	/**
	 * Called from the constructor once per index 0..poolSize-1, before subclass field initializers
	 * have run, so implementations must not depend on subclass state.
	 */
	protected abstract OutputBuffer newOutputBuffer ( int index );

	/**
	 * Receives the format's csd-0 buffer and returns left and right crop packed as GlYuvRenderer
	 * decodes it, with 0 meaning no crop.
	 */
	protected abstract int parseCrop ( ByteBuffer csd );

	/**
	 * Decoded size without crop margins, set by configure and read by GlYuvRenderer.
	 */
	protected int width;
	protected int height;

	Surface surface;
	RenderThread renderThread;
	final int poolSize;
	/**
	 * Same length as the renderer's texture-set count, both equal to poolSize.
	 */
	final OutputBuffer[] buffers;

	YuvVideoRenderer ( final int numBuffers ) throws IOException
	{
		try
		{
			// Four input buffers of 256 KiB (262144 bytes) each; an OutOfMemoryError is rethrown
			// as IOException so callers see an ordinary I/O failure.
			for ( int i = 0; i < 4; i++ )
				inputBuffers [ i ] = new InputBuffer ( 256 * 1024 );
		}
		catch ( final OutOfMemoryError e )
		{
			throw new IOException ( e.getMessage () );
		}

		poolSize = numBuffers;
		buffers = new OutputBuffer [ poolSize ];
		for ( int i = 0; i < poolSize; i++ )
			buffers [ i ] = newOutputBuffer ( i );
	}

	/**
	 * Owns the GL program, vertex data and textures, so every method must run on the thread
	 * holding the GL context; RenderThread both creates and releases it.
	 */
	protected class GlYuvRenderer
	{
		/**
		 * Interleaved quad: 4 vertices of 5 floats, stride 20 bytes, 80 bytes in all, in native
		 * byte order as GL reads direct buffers.
		 */
		private final FloatBuffer vertexBuffer;

		//@formatter:off
		private static final String VERTEX_SHADER =
			  "varying vec2 interp_tc;\n"
			+ "attribute vec4 in_pos;\n"
			+ "attribute vec2 in_tc;\n"
			+ "\n"
			+ "void main() {\n"
			+ "  gl_Position = in_pos;\n"
			+ "  interp_tc = in_tc;\n"
			+ "}\n";

		/**
		 * Converts video-range YUV to RGB with BT.601 coefficients: luma is offset by 16/256 and
		 * stretched, chroma is centred on 0.5.
		 */
		private static final String YUV_FRAGMENT_SHADER =
			   "precision mediump float;\n"
			 + "varying vec2 interp_tc;\n"
			 + "\n"
			 + "uniform sampler2D y_tex;\n"
			 + "uniform sampler2D u_tex;\n"
			 + "uniform sampler2D v_tex;\n"
			 + "\n"
			 + "void main() {\n"
			 + "  float y = (texture2D(y_tex, interp_tc).r - .0625) * 1.164;\n"
			 + "  float u = texture2D(u_tex, interp_tc).r - 0.5;\n"
			 + "  float v = texture2D(v_tex, interp_tc).r - 0.5;\n"
			 + "  gl_FragColor = vec4(y + 1.596*v, y - 0.391*u - 0.813*v, y + 2.018*u, 1);\n"
			 + "}\n";
		//@formatter:on

		private int currentFrame = -1;

		/**
		 * Zero after release, which makes a second release return at once.
		 */
		private int program;

		/**
		 * Three names per frame, at 3 * frame + plane, planes ordered Y, U, V.
		 */
		private final int [] textures;

		private int vertexShader;
		private int fragmentShader;

		GlYuvRenderer ( final int crop, final int numFrames )
		{
			// Low 16 bits hold the left crop, high 16 bits the right crop
			final int cropLeft = crop & 0xFFFF;
			final int cropRight = crop >>> 16;
			final int sideCrop = cropLeft + cropRight;
			// Textures hold the decoded width plus both margins, e.g. width 1280 with right crop 8
			// gives 1288.
			final int totalWidth = width + sideCrop;

			float left, right;
			if ( crop == 0 )
			{
				left = 0f;
				right = 1f;
			}
			else
			{
				// Inset the texture coordinates by one texel at each cropped edge
				final float edge = 1f / totalWidth;
				// Example with right crop 8 only and totalWidth 1288: left = 1/1288 ≈ 0.00078,
				// right = 1 - 9/1288 ≈ 0.99301.
				left = edge + (float) cropLeft / totalWidth;
				right = 1f - (float) cropRight / totalWidth - edge;
			}

			// Four vertices of x, y, z, u, v
			vertexBuffer = ByteBuffer.allocateDirect ( 5 * 4 * 4 ).order ( ByteOrder.nativeOrder () ).asFloatBuffer ();
			// Bit 0 picks right over left and bit 1 bottom over top, giving top-left, top-right,
			// bottom-left, bottom-right, with texture v = 0 on the top edge.
			for ( int i = 0; i < 4; i++ )
			{
				final boolean x = ( i & 1 ) != 0;
				final boolean y = ( i & 2 ) != 0;
				vertexBuffer.put ( x ? 1f : -1f );
				vertexBuffer.put ( y ? -1f : 1f );
				vertexBuffer.put ( 0f );
				vertexBuffer.put ( x ? right : left );
				vertexBuffer.put ( y ? 1f : 0f );
			}

			// Uniforms apply to the program in use, so the program must be created and made
			// current before glUniform1i.
			createProgram ( VERTEX_SHADER, YUV_FRAGMENT_SHADER );
			textures = new int [ 3 * numFrames ];
			allocateTextures ( totalWidth, height, numFrames );
			GLES20.glUseProgram ( program );

			// Samplers map to units 0, 1, 2, the same unit index allocateTextures and bindFrame
			// use for Y, U, V.
			GLES20.glUniform1i ( GLES20.glGetUniformLocation ( program, "y_tex" ), 0 );
			GLES20.glUniform1i ( GLES20.glGetUniformLocation ( program, "u_tex" ), 1 );
			GLES20.glUniform1i ( GLES20.glGetUniformLocation ( program, "v_tex" ), 2 );

			// Gives every sampler a texture; currentFrame starts at -1, so this call is not
			// skipped.
			bindFrame ( 0 );

			final int posLocation = GLES20.glGetAttribLocation ( program, "in_pos" );
			final int texLocation = GLES20.glGetAttribLocation ( program, "in_tc" );
			if ( posLocation == -1 || texLocation == -1 )
				throw new RuntimeException ( "Could not get attrib location for in_pos" );

			// With a client-side buffer GL starts reading at the buffer's position: 0 for
			// positions, 3 floats in for texture coordinates.
			vertexBuffer.position ( 0 );
			GLES20.glVertexAttribPointer ( posLocation, 3, GLES20.GL_FLOAT, false, 5 * 4, vertexBuffer );
			GLES20.glEnableVertexAttribArray ( posLocation );
			checkGlError ();

			vertexBuffer.position ( 3 );
			GLES20.glVertexAttribPointer ( texLocation, 2, GLES20.GL_FLOAT, false, 5 * 4, vertexBuffer );
			GLES20.glEnableVertexAttribArray ( texLocation );
			checkGlError ();
		}

		private void createProgram ( final String vertexSource, final String fragmentSource )
		{
			vertexShader = compileShader ( GLES20.GL_VERTEX_SHADER, vertexSource );
			fragmentShader = compileShader ( GLES20.GL_FRAGMENT_SHADER, fragmentSource );
			program = GLES20.glCreateProgram ();
			if ( program == 0 )
				throw new RuntimeException ( "Could not create program" );

			GLES20.glAttachShader ( program, vertexShader );
			GLES20.glAttachShader ( program, fragmentShader );
			GLES20.glLinkProgram ( program );
			final int [] linkStatus = new int [ 1 ];
			GLES20.glGetProgramiv ( program, GLES20.GL_LINK_STATUS, linkStatus, 0 );
			if ( linkStatus [ 0 ] != GLES20.GL_TRUE )
			{
				Log.e ( "YUV", "Could not link program: " + GLES20.glGetProgramInfoLog ( program ) );
				throw new RuntimeException ( GLES20.glGetProgramInfoLog ( program ) );
			}

			checkGlError ();
		}

		/**
		 * Y planes are full size, U and V half size each way; luma starts at 0 and chroma at 0x80,
		 * which the shader turns into black.
		 */
		private void allocateTextures ( final int width, final int height, final int numFrames )
		{
			GLES20.glGenTextures ( 3 * numFrames, textures, 0 );
			final ByteBuffer lumaInit = ByteBuffer.allocate ( width * height );
			// Sized for (width/2) * (height/2), equal to width*height/4 when both are even.
			final ByteBuffer chromaInit = ByteBuffer.allocate ( width * height / 4 );
			Arrays.fill ( chromaInit.array (), (byte) 0x80 );
			for ( int frame = 0; frame < numFrames; frame++ )
			{
				for ( int i = 0; i < 3; i++ )
				{
					GLES20.glActiveTexture ( GLES20.GL_TEXTURE0 + i );
					GLES20.glBindTexture ( GLES20.GL_TEXTURE_2D, textures [ 3 * frame + i ] );
					GLES20.glTexImage2D ( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, i == 0 ? width : width / 2,
							i == 0 ? height : height / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
							i == 0 ? lumaInit : chromaInit );

					GLES20.glTexParameterf ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
					GLES20.glTexParameterf ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
					// Clamping stops linear filtering from blending in texels from the opposite
					// border.
					GLES20.glTexParameterf ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
					GLES20.glTexParameterf ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
				}
			}

			checkGlError ();
		}

		/**
		 * On failure it throws with the info log, which createProgram lets propagate, aborting
		 * GlYuvRenderer construction.
		 */
		private int compileShader ( final int type, final String source )
		{
			final int shader = GLES20.glCreateShader ( type );
			GLES20.glShaderSource ( shader, source );
			GLES20.glCompileShader ( shader );
			final int [] compileStatus = new int [ 1 ];
			GLES20.glGetShaderiv ( shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0 );
			if ( compileStatus [ 0 ] != GLES20.GL_TRUE )
			{
				Log.e ( "YUV", "Could not compile shader " + type + ":" + GLES20.glGetShaderInfoLog ( shader ) );
				GLES20.glDeleteShader ( shader );
				throw new RuntimeException ( GLES20.glGetShaderInfoLog ( shader ) );
			}

			checkGlError ();
			return shader;
		}

		/**
		 * Leaves units 0..2 bound to that frame's planes; index must lie in 0..numFrames-1, and
		 * repeating the current index does nothing.
		 */
		void bindFrame ( final int index )
		{
			if ( currentFrame == index )
				return;

			currentFrame = index;
			for ( int i = 0; i < 3; i++ )
			{
				GLES20.glActiveTexture ( GLES20.GL_TEXTURE0 + i );
				GLES20.glBindTexture ( GLES20.GL_TEXTURE_2D, textures [ 3 * index + i ] );
			}

			checkGlError ();
		}

		/**
		 * Reads one pending error flag and throws, so callers check after a group of GL calls.
		 */
		void checkGlError ()
		{
			final int error = GLES20.glGetError ();
			if ( error != GLES20.GL_NO_ERROR )
				throw new RuntimeException ( "GLES20 error: " + error );
		}

		/**
		 * Logs a GL error rather than throwing, so it cannot replace an exception already leaving
		 * RenderThread.run.
		 */
		public void release ()
		{
			if ( program == 0 )
				return;

			GLES20.glDeleteProgram ( program );
			program = 0;

			if ( vertexShader != 0 )
			{
				GLES20.glDeleteShader ( vertexShader );
				vertexShader = 0;
			}

			if ( fragmentShader != 0 )
			{
				GLES20.glDeleteShader ( fragmentShader );
				fragmentShader = 0;
			}

			GLES20.glDeleteTextures ( textures.length, textures, 0 );
			Arrays.fill ( textures, 0 );
			final int error = GLES20.glGetError ();
			if ( error != 0 )
				PlayerLog.log ( "release: glError " + error );
		}
	}

	protected class RenderThread extends GlThread
	{
		GlYuvRenderer renderer;

		/**
		 * Started first so the renderer task has a running thread; an interrupt while waiting is
		 * only printed, which can leave renderer null.
		 */
		RenderThread ( final Surface surface, final int crop )
		{
			super ( surface );
			start ();
			try
			{
				// Create the GL renderer on the render thread and wait for it
				runTask ( new Task ()
				{
					@Override
					public synchronized void execute ( final GlThread thread )
					{
						// If construction throws, super.execute is skipped.
						renderer = new GlYuvRenderer ( crop, poolSize );
						super.execute ( thread );
					}
				} );
			}
			catch ( final InterruptedException e )
			{
				e.printStackTrace ();
			}
		}

		@Override
		public void run ()
		{
			try
			{
				super.run ();
			}
			finally
			{
				// Runs on this thread, where the GL objects were made; the null check covers a
				// renderer that was never created.
				if ( renderer != null )
					renderer.release ();
			}
		}
	}

	@Override
	public boolean isReady ()
	{
		return false;
	}

	@Override
	public final void configure ( final MediaFormat mediaFormat, final Surface surface, final MediaCrypto crypto,
			final int flags )
	{
		width = mediaFormat.getInteger ( "width" );
		height = mediaFormat.getInteger ( "height" );
		this.surface = surface;

		final int crop = parseCrop ( mediaFormat.getByteBuffer ( "csd-0" ) );
		// Width and height are stored before this, as GlYuvRenderer sizes its textures and crop
		// from them.
		renderThread = new RenderThread ( surface, crop );
	}

	@Override
	public synchronized void flush ()
	{
		// Base flush first, then the render thread, then every pool slot is marked free.
		super.flush ();
		if ( renderThread != null )
			renderThread.flush ();

		for ( final OutputBuffer buffer : buffers )
			buffer.inUse = false;
	}

	@Override
	@Deprecated
	public ByteBuffer [] getInputBuffers ()
	{
		// Returns poolSize entries that all reference one zero-capacity buffer; the real input
		// storage is the inputBuffers filled in the constructor.
		final ByteBuffer [] inputBuffers = new ByteBuffer [ poolSize ];
		Arrays.fill ( inputBuffers, ByteBuffer.allocate ( 0 ) );
		return inputBuffers;
	}

	@Override
	public MediaFormat getOutputFormat ()
	{
		// Before configure this reports 0 by 0.
		return MediaFormat.createVideoFormat ( MediaFormat.MIMETYPE_VIDEO_RAW, width, height );
	}

	@Override
	public void release ()
	{
		if ( renderThread != null )
		{
			renderThread.quit ();
			// Nulled so a repeat release and any later setViewport skip the thread.
			renderThread = null;
		}

		surface = null;
	}

	void setViewport ( final int width, final int height )
	{
		// Ignored before configure and after release.
		if ( renderThread != null )
			renderThread.setViewport ( width, height );
	}
}
