/*
 * Shows one hairstyle category as a grid of square thumbnails, numbered downward from count so the
 * first cell holds the highest number. The constructor fixes the category, item count, cell size
 * and the range of item numbers marked new. For each cell, getView builds a downloaded-file path
 * and a bundled image name from the category and item number. The file path sets the overlay's
 * checked flag through FileChecker, the number range sets its new flag, and the image name goes to
 * the shared ImageLoader.
 */
package lazy;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.io.File;

import ru.britevio.hairstyle.FileChecker;
import ru.britevio.hairstyle.OverlayImageView;
import ru.britevio.hairstyle.R;

public class LazyAdapter extends BaseAdapter {
	
    private Activity activity;
    private Context mContext;
    /**
     * Static, so all adapters share one loader, and each constructor call replaces it with a new
     * one.
     */
    public static ImageLoader imageLoader; 
    int nWhide=100;
    /**
     * Category code from 1 to 5. It selects the folder names in getView and the new-item range in
     * the constructor.
     */
    int type=1;
    int count=0;
    /**
     * Inclusive range of item numbers flagged new. For an unknown type both stay 0, and because
     * item numbers start at 1, no cell is flagged.
     */
    int minNew=0;
    int maxNew=0;
    
    
    public LazyAdapter(Activity act,Context context,int _type,int _count) {
        mContext = context;
        activity = act;
        imageLoader=new ImageLoader(activity.getApplicationContext());
        OverlayImageView.Init(mContext);
        type=_type;
        count=_count;
        // Half the shorter screen side less 15, so two cells fit across in either orientation. For
        // example, a 720x1280 screen gives 720/2-15 = 345.
        nWhide =  Math.min(mContext.getResources().getDisplayMetrics().widthPixels,mContext.getResources().getDisplayMetrics().heightPixels);
        nWhide/=2;
        nWhide-=15;
        
        // Maps type to its resource pair: 1 black, 2 blonde, 3 brunette, 4 red, 5 mens.
        switch (type) {
		case 1:
			minNew = mContext.getResources ().getInteger (R.integer.new_balck_min);
			maxNew = mContext.getResources ().getInteger (R.integer.new_black_max);
			break;
		case 2:
			minNew = mContext.getResources ().getInteger (R.integer.new_blonde_min);
			maxNew = mContext.getResources ().getInteger (R.integer.new_blonde_max);
			break;
		case 3:
			minNew = mContext.getResources ().getInteger (R.integer.new_brunette_min);
			maxNew = mContext.getResources ().getInteger (R.integer.new_brunette_max);
			break;
		case 5:
			minNew = mContext.getResources ().getInteger (R.integer.new_mens_min);
			maxNew = mContext.getResources ().getInteger (R.integer.new_mens_max);
			break;
		case 4:
			minNew = mContext.getResources ().getInteger (R.integer.new_red_min);
			maxNew = mContext.getResources ().getInteger (R.integer.new_red_max);
			break;
		default:
			break;
    }
    }

    public int getCount() {
        return count;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        // Every row reports the category code as its id, whatever its position.
        return type;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        
    	OverlayImageView  imageView = null;
        // Only a new view gets size and padding, because a recycled convertView already has them.
        if(convertView==null){  	
        	imageView = new OverlayImageView(mContext,null);
            imageView.setLayoutParams(new AbsListView.LayoutParams(nWhide, nWhide));
            imageView.setPadding(10, 10, 10, 10);
        }
        else
        	imageView = (OverlayImageView)convertView;
         
    
        // The item number is count-position. With count 40, position 0 maps to hf40.png and
        // position 39 to hf1.png. An unmatched type keeps this Blonde path.
        String filePath =
         		Environment.getExternalStorageDirectory()
                + File.separator
                + mContext.getString(R.string.folder_name)
                + File.separator
                + "Downloads"
                + File.separator
                +"Blonde"
                + File.separator
                + "hf" + (count-position) + ".png";
        
    
    	// Builds external storage/<folder_name>/Downloads/<category folder>, and the cases differ
    	// only in the folder name.
    	switch (type) {
		case 1:
			filePath=   
					Environment.getExternalStorageDirectory()
	                + File.separator
	                + mContext.getString(R.string.folder_name)
	                + File.separator
	                + "Downloads"
	                + File.separator
	                +"Black"
	                + File.separator
	                + "hf" + (count-position) + ".png";
			break;
		case 2:
			filePath=   
					Environment.getExternalStorageDirectory()
	                + File.separator
	                + mContext.getString(R.string.folder_name)
	                + File.separator
	                + "Downloads"
	                + File.separator
	                +"Blonde"
	                + File.separator
	                + "hf" + (count-position) + ".png";
			break;
		case 3:
			filePath=   
					Environment.getExternalStorageDirectory()
	                + File.separator
	                + mContext.getString(R.string.folder_name)
	                + File.separator
	                + "Downloads"
	                + File.separator
	                +"Brunette"
	                + File.separator
	                + "hf" + (count-position) + ".png";
			break;
		case 4:
			filePath=   
					Environment.getExternalStorageDirectory()
	                + File.separator
	                + mContext.getString(R.string.folder_name)
	                + File.separator
	                + "Downloads"
	                + File.separator
	                +"Red"
	                + File.separator
	                + "hf" + (count-position) + ".png";
			break;
		case 5:
			filePath=   
					Environment.getExternalStorageDirectory()
	                + File.separator
	                + mContext.getString(R.string.folder_name)
	                + File.separator
	                + "Downloads"
	                + File.separator
	                +"Mens"
	                + File.separator
	                + "hf" + (count-position) + ".png";
			break;
		default:
			break;
			
    }
    	
    	   	
        imageView.setSize(nWhide);
        // The checked flag is set when FileChecker reports no file at filePath for this type.
        imageView.setCheckedFlag(!FileChecker.IsExist(type, filePath));  
        // With minNew 5 and maxNew 8, items 5 through 8 show as new.
        imageView.setNewFlag((count-position)>=minNew && (count-position)<=maxNew);
    	
      
        // Type 1 with item 12 gives black/bk12.jpg. An unmatched type keeps the blonde name.
        String big =  "blonde/bl" + (count-position) + ".jpg";
       
       
    	switch (type) {
		case 1:
			big =  "black/bk" + (count-position) + ".jpg";
			break;
		case 2:
			big =  "blonde/bl" + (count-position) + ".jpg";
			break;
		case 3:
			big =  "brunette/br" + (count-position) + ".jpg";
			break;
		case 5:
			big =  "mens/mn" + (count-position) + ".jpg";
			break;
		case 4:
			big =  "red/rd" + (count-position) + ".jpg";
			break;
		default:
			break;
    }
        imageLoader.DisplayImage(big, activity, imageView);
        
        return imageView;
    }
}
