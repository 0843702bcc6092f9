package com.beltavio.android.lbs.views.layers.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * This class stores the result from a performed draw task.
 *
 */
public class RenderResult
{
	/**
	 * The time in millis since the epoch when this object was created.
	 */
	public final long created;
	/**
	 * The result image also including margin which is in general used for
	 * panning. <br>
	 * Can be <code>null</code>.
	 */
	public final Bitmap image;
	/**
	 * The canvas the image was drawn with. It may be given without an image or an input.
	 */
	public final Canvas usedCanvas;
	public final RenderInput input;
	/**
	 * Both are null when no input is given. usedTx is the same object as the input's
	 * transformationMatrix, so changes to one show in the other.
	 */
	public final Matrix usedTx, usedTxInverted;
	
	
	public RenderResult(Bitmap image, Canvas usedCanvas, RenderInput input)
	{
		created = System.currentTimeMillis();
		this.usedCanvas = usedCanvas;
		this.image = image;
		this.input = input;
		if (input != null)
		{
			usedTx = input.transformationMatrix;
			usedTxInverted = new Matrix();
			// If usedTx cannot be inverted, Matrix.invert leaves usedTxInverted unchanged as the
			// identity.
			usedTx.invert(usedTxInverted);
		}
		else
			usedTx = usedTxInverted = null;
	}
	
	
	/**
	 * Result without an image or an input, so usedTx and usedTxInverted are null.
	 */
	public RenderResult(Canvas usedCanvas)
	{
		this(null, usedCanvas, null);
	}
}
