package com.beltavio.android.lbs.views.layers.content;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * This class contains the input for a rendering draw task.
 *
 */
public class RenderInput
{
	/**
	 * Tag for logging in this class.
	 */
	private static final String TAG = RenderInput.class.getSimpleName();
	
	/**
	 * When false, the five-argument constructor never runs the memory-dependent margin search, so
	 * its result has no margin.
	 */
	private static final boolean DETERMINE_MARGIN_DEPENDING_ON_MEMORY = false;
	/**
	 * Big margin (higher value) to make panning smoother.<br>
	 * Is limited because every margin additionally multiplies the needed
	 * additional memory with the factor 4 (margin at left, right, top, and
	 * buttom). Is also limited to have enough remaining memory (at least
	 * {@link #MIN_NEEDED_REMAINING_MEMORY_byte} must be left).
	 */
	private static final float MAX_PRE_DRAW_MARGIN_FACTOR = 0.3f;
	/**
	 * The minimum additionally drawn margin factor.
	 */
	private static final float MIN_PRE_DRAW_MARGIN_FACTOR = 0.3f;
	/**
	 * The minimum remaining memory for all buffers in bytes.
	 */
	private static final long MIN_NEEDED_REMAINING_MEMORY_byte = 10 * 1048576; // * 1MB
	
	/**
	 * The used bitmap configuration.
	 */
	public static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_4444;
	
	/**
	 * The canvas matrix that is used for the normal viewport-sized rendering.
	 */
	public final Matrix origCanvasMatrix; // we do not post-rotate this matrix
	/**
	 * The canvas matrix that is used for the pre-drawn bitmap rendering.
	 */
	public final Matrix preDrawCanvasMatrix; // we do not post-rotate this matrix
	/**
	 * The original matrix that describes how to transform the content for the
	 * current screen.
	 */
	public final Matrix origTransform;
	
	/**
	 * The transformation matrix that is used for rendering this task to enlarge
	 * the rendered area and have enough to-be-pre-drawn area.
	 */
	public final Matrix transformationMatrix;// we do not post-rotate this matrix
	
	/**
	 * The real needed canvas/bitmap width. Includes the additional margin for
	 * panning. Otherwise, it would be the same as the viewport width.
	 */
	public final int bitmapWidth;
	/**
	 * The real needed canvas/bitmap height. Includes the additional margin for
	 * panning. Otherwise, it would be the same as the viewport height.
	 */
	public final int bitmapHeight;
	
	/**
	 * Stays 0 unless the memory search runs. After the search it holds the factor whose margin was
	 * taken over, or 0 if none was.
	 */
	private float preDrawMarginFactor = 0.0f;

	
	/**
	 * Creates the render input and optionally enlarges the rendered area by a
	 * margin for panning.
	 *
	 * @param width
	 * @param height
	 * @param origTransform
	 * @param origCanvasMatrix
	 * @param determineMarginDependingOnMemory
	 *            This parameter is only important if the calculated margin can
	 *            change depending on the the used bitmap buffer scenario. It is
	 *            not needed for persistent bitmaps.
	 * @param bitmapBufferSwitchCount
	 *            The overall switch count of the different buffers for this
	 *            phone display. For non-persistent bitmaps (and background
	 *            threads), we need differentiate between the cases of big
	 *            buffers and multiple-buffers-scenarios.
	 */
	public RenderInput(int width, int height, Matrix origTransform,
			Matrix origCanvasMatrix, boolean determineMarginDependingOnMemory,
			int bitmapBufferSwitchCount)
	{
		this.origTransform = origTransform;
		this.origCanvasMatrix = origCanvasMatrix;
		
		int preDrawMarginWidth = 0;
		int preDrawMarginHeight = 0;
		int finalCanvasWidth = width;
		int finalCanvasHeight = height;
		// Without the search, the margins stay 0 and the bitmap is exactly width by height.
		if (determineMarginDependingOnMemory)
		{
			// find the maximum pre draw margin that is possible with the current
			// memory
			int bytesPerPixel = 2;
			// These two configs use 2 bytes per pixel. All other configs are counted as 4.
			if (BITMAP_CONFIG == Bitmap.Config.ARGB_4444 ||
				BITMAP_CONFIG == Bitmap.Config.RGB_565)
				bytesPerPixel = 2;
			else
				bytesPerPixel = 4;
			// This is only the free part of the currently allocated heap, not the maximum the heap
			// could still grow to.
			long free = Runtime.getRuntime().freeMemory();
			int tmpBitmapWidth = width, tmpBitmapHeight = height;
			int tmpPreDrawMarginWidth = 0, tmpPreDrawMarginHeight = 0;
			float finalMargin = 0;
			// Each pass tries a margin one 0.1 step larger than the last. A step is only taken
			// over on the next pass, once its factor has reached MIN_PRE_DRAW_MARGIN_FACTOR and
			// the memory check has passed. If the first step with such a factor fails the check,
			// the margin stays 0.
			while (true)
			{
				// take over the margin of the previous step once the minimum
				// margin factor is reached
				if (MIN_PRE_DRAW_MARGIN_FACTOR <= preDrawMarginFactor)
				{
					preDrawMarginWidth = tmpPreDrawMarginWidth;
					preDrawMarginHeight = tmpPreDrawMarginHeight;
					finalCanvasWidth = tmpBitmapWidth;
					finalCanvasHeight = tmpBitmapHeight;
					finalMargin = preDrawMarginFactor;
				}
				preDrawMarginFactor += 0.1;
				
				// calculate the used memory for the additionally used margin
				// for panning
				tmpPreDrawMarginWidth = (int) (width * preDrawMarginFactor);
				tmpPreDrawMarginHeight = (int) (height * preDrawMarginFactor);
				// The margin is added on both sides. For example, width 100 and factor 0.3 give a
				// margin of 30 and a bitmap width of 160.
				tmpBitmapWidth = width + 2 * tmpPreDrawMarginWidth;
				tmpBitmapHeight = height + 2 * tmpPreDrawMarginHeight;
				// For example, 160 x 160 pixels x 2 buffers x 2 bytes gives 102400 bytes.
				int totalMemUsed = tmpBitmapWidth * tmpBitmapHeight *
					bitmapBufferSwitchCount * bytesPerPixel;
				
				// stop if there is not enough memory left for the bitmap
				// buffers or the maximum margin is exceeded
				if (free - totalMemUsed <= MIN_NEEDED_REMAINING_MEMORY_byte ||
					!(preDrawMarginFactor <= MAX_PRE_DRAW_MARGIN_FACTOR))
					break;
			}
			// Drops the factor of the last tried step, which may have failed, and keeps only the
			// accepted one.
			preDrawMarginFactor = finalMargin;
		}
		
		bitmapWidth = finalCanvasWidth;
		bitmapHeight = finalCanvasHeight;
		
		// create the transformation matrix for pre-drawing a bitmap
		transformationMatrix = new Matrix(origTransform);
		// The shift moves content right and down by the margin, so the viewport area sits in the
		// centre of the enlarged bitmap.
		transformationMatrix.postTranslate(preDrawMarginWidth, preDrawMarginHeight);
		
		// ... and now apply the same to the canvas matrix
		preDrawCanvasMatrix = new Matrix(origCanvasMatrix);
		// Must use the same offset as transformationMatrix, or the canvas and the content would be
		// out of step.
		preDrawCanvasMatrix.postTranslate(preDrawMarginWidth, preDrawMarginHeight);
	}
	
	
	/**
	 * Just calls
	 * {@link #RenderInput(int, int, Matrix, Matrix, boolean, int)}
	 * with set determineMarginDependingOnMemory to false.
	 *
	 * @param width
	 * @param height
	 * @param origTransform
	 * @param origCanvasMatrix
	 * @param bitmapBufferSwitchCount
	 */
	public RenderInput(int width, int height, Matrix origTransform,
			Matrix origCanvasMatrix, int bitmapBufferSwitchCount)
	{
		this(width, height, origTransform, origCanvasMatrix, DETERMINE_MARGIN_DEPENDING_ON_MEMORY,
			 bitmapBufferSwitchCount);
	}
	
	
	/**
	 * Equality depends only on transformationMatrix. Sizes and the other matrices are not
	 * compared.
	 */
	@Override
	public boolean equals(Object arg0)
	{
		if (arg0 == null || (!(arg0 instanceof RenderInput)))
			return false;
		
		RenderInput riObj = (RenderInput) arg0;
		return riObj.transformationMatrix.equals(transformationMatrix);
	}
}
