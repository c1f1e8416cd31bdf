package talnonix.mobilelauncher.ui.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import talnonix.mobilelauncher.WingstabiDevice;
import talnonix.mobilelauncher.ui.UIElement;

/**
 * An ImageNumberElement is a representation of an RC-Module Element that can display
 * an Image selected by the element's value. The Image is scaled to half the screen width.
 * (See base class "UIElement" for more information!)
 */
public class ImageNumberElement extends UIElement {
	protected LinearLayout rootLayout, newLayout;
	protected TextView description;
	protected ImageView icon;
	protected String path, imagename;

	/**
	 * Construct a new element and add it to a base layout
	 * @param rootLayout Layout to add the new control to
	 * @param id Name of the element
	 * @param path Base path below the device data path. Used together with the imagename
	 * @param imagename Part of the image name. Gets completed with a numerical index.
	 * @param itemtext Text / Tag to show. If null or empty, the element name will be shown.
	 */
	public ImageNumberElement(LinearLayout rootLayout, String id, String path, String imagename, String itemtext) {
		super(id);

		this.rootLayout=rootLayout;
		this.path=path;
		this.imagename=imagename;

		newLayout=new LinearLayout(rootLayout.getContext());
		newLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		newLayout.setLayoutParams(params);


		rootLayout.addView(newLayout);

		description=addDescription(newLayout, (itemtext!=null && !itemtext.equals("")) ? itemtext : id);

		icon=new ImageView(newLayout.getContext());
		newLayout.addView(icon);
		((LinearLayout.LayoutParams)icon.getLayoutParams()).leftMargin+=5;
		((LinearLayout.LayoutParams)icon.getLayoutParams()).rightMargin+=5;
		((LinearLayout.LayoutParams)icon.getLayoutParams()).topMargin+=10;
		((LinearLayout.LayoutParams)icon.getLayoutParams()).bottomMargin+=20;
		((LinearLayout.LayoutParams)icon.getLayoutParams()).width=LinearLayout.LayoutParams.MATCH_PARENT;
	}

	@Override
	public void setVisible(boolean bVisible) {
		if(bVisible)
			newLayout.setVisibility(View.VISIBLE);
		else
			newLayout.setVisibility(View.GONE);
	}

	@Override
	public void update() {
		try {
			// The device value selects the image file, e.g. path "a/", name "img" and value 3 give
			// "a/img3.png" below the data path.
			long index=WingstabiDevice.getInstance().getLongValue(getID());

			String imagefile=WingstabiDevice.getInstance().dataPath + "/" + path + imagename + index + ".png";
			File file=new File(imagefile);
			// With no matching file the previous image stays shown.
			if(!file.exists())
				return;

			Bitmap bmp=BitmapFactory.decodeFile(imagefile);
			// resize bitmap to half the screen width, keeping the aspect ratio

			int displayWidth=((WindowManager)icon.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
			int iWidth=displayWidth/2;
			// Height keeps the aspect ratio, e.g. display width 1080 gives width 540 and a 200x100
			// image becomes 540x270.
			int iHeight=(int)(iWidth*((double)bmp.getHeight()/bmp.getWidth()));
			bmp=scaleBitmap(bmp, iWidth, iHeight);
			icon.setImageBitmap(bmp);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void store() {
	}


	/**
	 * Draws the bitmap stretched into a new ARGB_8888 bitmap of exactly the wanted size, using
	 * filtered sampling.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {

		Bitmap output = Bitmap.createBitmap(wantedWidth,
				wantedHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		// Separate X and Y ratios, so the result fills the target even when the aspect ratio
		// differs.
		float ratioX = wantedWidth / (float) bitmap.getWidth();
		float ratioY = wantedHeight / (float) bitmap.getHeight();

		Matrix scaleMatrix = new Matrix();
		scaleMatrix.setScale(ratioX, ratioY, 0, 0);

		canvas.setMatrix(scaleMatrix);
		canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

		return output;
	}
}
