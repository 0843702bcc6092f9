package com.beltavio.android.backend.views.layers.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.i14y.PngImage;
import at.ixdavan.bauinf.i14y.PngImageFactory;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.utils.AndroidPolygon2D;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.ViewTransformation;
import com.beltavio.android.backend.views.layers.LbsLayer;

import java.util.ArrayList;
import java.util.List;

/**
 * An Android ImageView used to display the current map. 
 */
@SuppressWarnings("unused")
public class MapImageLayer extends ImageView implements LbsLayer {
	
	@SuppressWarnings("unused")
	private static final String TAG = "MapImageLayer";
	
	private BELTAVIONavigationActivity lbsController = null;
	
	private boolean isVisible = true;
	private Matrix3x3 localToWorldMapping2D = null;
	private Matrix3x3 localToWorldMapping2DTranslation = new Matrix3x3();
	private Matrix3x3 localToWorldMapping2DTranslationInverse = new Matrix3x3();
	private Picture picture = null;
	private Bitmap bitmap = null;
	private AndroidPolygon2D imageBoundsLocalPolygon = null;
	private boolean isInitialized = false;

	private Matrix imageMatrix = new Matrix();
	private Display display = null;
	private int screenHeight = 0; 
	private int screenWidth = 0; 
	
	private double widthInMeter = 0.0;
	private double heightInMeter = 0.0;
	
	private Coordinate bitmapCenterCoordinate = null;
	
	/**
	 * Refreshes the image matrix from the current screen-to-local matrix before every draw so the
	 * bitmap follows pans and zooms.
	 */
	public void drawLayer(Canvas canvas) {
		setNewImageMatrix();
		draw(canvas);
	}
	
	public MapImageLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		lbsController = (BELTAVIONavigationActivity) context;
		isInitialized = false;
		this.setScaleType(ScaleType.MATRIX);
		display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();
		
		// Normal view drawing is switched off, so the image appears only when drawLayer is called.
		this.setWillNotDraw(true);
	}
	
	/**
	 * Loads and zooms the map (part) into the center
	 * @param picture the map to display, or null to clear the current map
	 */
	public void setMap(Picture picture){
		
		// Stays false until the end of the method, so other code can see that a load is in
		// progress.
		isInitialized = false;

		this.picture = picture;
		if(picture != null) {
			
			// Initialize the image
			final BELTAVIONavigationViewController mapView = this.lbsController.getViewController();
			mapView.viewInitialized(false);
			// The global mapping is created only from the first picture loaded and is kept for
			// later pictures; it is reset only when a null picture clears it.
			if(CompCtrl.getMapping() == null) {
				CompCtrl.setMapping(Picture.createLocalToWorldMapping(picture));
			}
			
			localToWorldMapping2D = picture.getPixelToGlobalTransform().getLocalToGlobalMatrix();
			Coordinate upperLeftCoordinate = picture.getUpperLeftCoordinate();
			Coordinate lowerRightCoordinate = picture.getLowerRightCoordinate();
			
			Vector2D pixelDimMeters = upperLeftCoordinate.getDelta2D(lowerRightCoordinate);
			widthInMeter = Math.abs(pixelDimMeters.x);
			heightInMeter = Math.abs(pixelDimMeters.y);
			
			// just needs to be done if ZoneLetter or ZoneNumber differ to last one
			mapView.setZoneInfo(upperLeftCoordinate.getZoneLetter(), upperLeftCoordinate.getZoneNumber());
			
			// Offsets the translation part of the local-to-world matrix by half the size in
			// metres; y is subtracted because it grows northward. For example, a 200 m by 100 m
			// picture shifts by +100 in x and -50 in y.
			double imageCenterX = localToWorldMapping2D.getEntry(0, 2) + widthInMeter/2;
			double imageCenterY = localToWorldMapping2D.getEntry(1, 2) - heightInMeter/2;
			localToWorldMapping2DTranslation = Matrix3x3.get2DTranslationInstance(imageCenterX, imageCenterY);	
			
			// the View has NOT been initialized (touchable), 
			// when the map is loaded for the first time (if the view is not touchable (not yet initialized))
			// the inverse is used to indicate that this method has been called for the first time.
			
			localToWorldMapping2DTranslationInverse = localToWorldMapping2DTranslation.createInverse();
			
			// show glb coords if getMatrixScreentoLocalTraslation() has not been set yet, 
			// thus it must be the first time the map has been displayed.
			if(!mapView.isTouchable()) {
				// initializing first time
				mapView.setMatrixLocalToGlobalTranslation(localToWorldMapping2DTranslationInverse);
			}
			else{
				// just set the translation that has been set previously
				setMatrixLocalToGlobalTranslation(mapView.getMatrixLocalToGlobalTranslation());
			}
			
			// The old bitmap is replaced before the new image is decoded so both bitmaps are not
			// held in memory at once.
			recycleImage();
			System.gc();
			
			// set the image view matrix to the new one						
			PngImage img = null;
			try {
				img = PngImageFactory.create(picture.getPixelData());
			} catch (Exception e) {
				// when i4y error occurs (picture.getPixelData is null), we access the database directly
				img = BackgroundService.getDatabaseAccess().getPngImage(picture);
			}
				// setImageBitmap has to run on the UI thread, so the bitmap is passed through the
				// field and the matrix is applied after the bitmap is set.
				bitmap = (Bitmap) img.getPlatformImplementation();
				// load the bitmap asynchron in UI thread
				AndroidTaskProvider.runOnUiThread(new Runnable() {	
					@Override
					public void run() {
						setImageBitmap(bitmap);
						setNewImageMatrix();
					}
				});
				
				picture.getLabel();
				picture.getDescription().equals("");
			
				// set the bounds of the map, can be used to determine whether we are in/out of bounds
				Vector2D ulLocalPosition = CompCtrl.getMapping().toLocal2D(upperLeftCoordinate); 
				Vector2D lrLocalPosition = CompCtrl.getMapping().toLocal2D(lowerRightCoordinate);
				double left = ulLocalPosition.x;
				// Top takes the y of the lower-right corner and bottom adds the height to it, so
				// top has the smaller local y value.
				double top = lrLocalPosition.y;
				double right = ulLocalPosition.x+widthInMeter;
				double bottom = lrLocalPosition.y+heightInMeter;
				
				List<Vector2D> list = new ArrayList<Vector2D>();
				list.add(new Vector2D(left, top));
				list.add(new Vector2D(left, bottom));
				list.add(new Vector2D(right, bottom));
				list.add(new Vector2D(right, top));
				
				// The four corners are listed in order (left-top, left-bottom, right-bottom,
				// right-top) so they form a closed rectangle.
				imageBoundsLocalPolygon = new AndroidPolygon2D(list, 1.0);
				mapView.setContentBoundsLocalPolygon(imageBoundsLocalPolygon);
		} else {
			// Clearing the mapping lets the next picture create a new one.
			CompCtrl.setMapping(null);
			setEmptyImageBitmap();
		}
		isInitialized = true;
	}
	
	private void setNewImageMatrix() {
		Matrix3x3 matrixScreentoLocal = lbsController.getViewController().getMatrixScreenToLocal();
		
		// only once the view has been initialized
		if(matrixScreentoLocal != null && localToWorldMapping2DTranslationInverse != null) {
		
			// Builds screen-to-local * inverse translation * local-to-world as a single matrix for
			// the ImageView.
			Matrix3x3 m = new Matrix3x3(matrixScreentoLocal)
					.multiply(localToWorldMapping2DTranslationInverse)
					.multiply(localToWorldMapping2D);
			
			imageMatrix = ViewTransformation.convertMatrix3x3ToMatrix(m);
			setImageMatrix(imageMatrix); // set the view immediately
		}
	}
	
	/**
	 * Keeps a copy of m as the inverse translation and stores m's inverse as the forward
	 * translation.
	 */
	public void setMatrixLocalToGlobalTranslation(Matrix3x3 m) {
		localToWorldMapping2DTranslationInverse = new Matrix3x3(m);
		localToWorldMapping2DTranslation = m.createInverse();
	}
	
	public double[] getScreenPointOfImageCenter() {
		// These are integer divisions, so an odd width such as 101 gives 50.
		return new double[] { bitmap.getWidth()/2, bitmap.getHeight()/2 };
	}
	
	/**
	 * Errors while resetting the location id are ignored, so the image is still cleared.
	 */
	public void recycleImage() {
		isInitialized = false;
		try {
			BackgroundService.getDatabaseAccess().getState().setLocationId(null);
		} catch (Exception e) { }
		if(bitmap != null) {
			setEmptyImageBitmap();
		}
	}
	
	private void setEmptyImageBitmap(){
		// A 1x1 placeholder bitmap stands in for an empty map, since the view is given a bitmap
		// rather than null.
		final Bitmap bitmap = AndroidTaskProvider.getSampledBitmap(new byte[1], 1, 1);
		AndroidTaskProvider.runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				setImageBitmap(bitmap);
			}
		});
	}
	
	public double getPictureWidthInMeter() {
		return bitmap != null ? widthInMeter : 0.0;
	}
	
	public double getPictureHeightInMeter() {
		return bitmap != null ? heightInMeter : 0.0;
	}
	
	/**
	 * The value is cached on first use and reset only by clearPicture.
	 */
	public Coordinate getBitmapCenterCoordinate(){
		if(bitmapCenterCoordinate == null){
			double[] centerScreenPoint = getScreenPointOfImageCenter();
			bitmapCenterCoordinate = this.lbsController.getViewController().getGlobalPositionFromScreenPoint((int)centerScreenPoint[0],(int)centerScreenPoint[1]);			
		}
		
		return bitmapCenterCoordinate;
	}
	
	public Picture getPicture() {
		return picture;
	}
	
	public AndroidPolygon2D getImageBoundsLocalPolygon() {
		return imageBoundsLocalPolygon;
	}
	
	public void clearPicture() {
		isInitialized = false;
		bitmapCenterCoordinate = null;
		recycleImage();
		heightInMeter = 0.0; 
		widthInMeter = 0.0;
		picture = null;
		imageBoundsLocalPolygon = null;
		// Identity matrices are used here instead of null, so setNewImageMatrix still runs after
		// clearing.
		localToWorldMapping2DTranslationInverse = new Matrix3x3();
		localToWorldMapping2DTranslation = new Matrix3x3();
	}
	
	@Override
	public boolean setVisible(boolean visible) {
		this.isVisible = visible;
		return visible;
	}
	
	public boolean isVisible() {
		return isVisible;
	}
}
