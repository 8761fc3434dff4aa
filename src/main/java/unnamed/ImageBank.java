/*
 * Loads the game's PNG images from /i/ once, at construction, and serves them by one-letter key.
 * loadImage returns null instead of throwing when an image can't be loaded, so any field may be
 * null. getImage maps some keys to shared images ("r" to pImage, "t" to vImage, "m" to zImage) and
 * returns null for keys it doesn't list, including "k", "c", "n", "l" and "y", whose images are
 * read through the fields directly.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ImageBank {
    public Image pImage, aImage, bImage, dImage, cImage, kImage, nImage;
    public Image sImage, yImage, xImage, zImage, lImage, vImage;

    public ImageBank() {
  
      pImage = loadImage("p");
      vImage = loadImage("v");
  
    
      zImage = loadImage("z");
      nImage = loadImage("n");
      lImage = loadImage("l");
      
      
      sImage = loadImage("s");
      yImage = loadImage("y");
      aImage = loadImage("a");
      bImage = loadImage("b");
      dImage = loadImage("d");
      
      

      kImage = loadImage("k");
      
      cImage = loadImage("c");
      
      xImage = loadImage("x");

      System.gc();
        
    }

    public Image getImage(String key) {
        if (key.equals("s")) return sImage;
        else if (key.equals("x")) return xImage;
        else if (key.equals("a")) return aImage;
        else if (key.equals("b")) return bImage;
        else if (key.equals("v")) return vImage;
        else if (key.equals("d")) return dImage;
        else if (key.equals("r")) return pImage;
        else if (key.equals("t")) return vImage;
        else if (key.equals("m")) return zImage;
        else if (key.equals("z")) return zImage;
        
        
        else if (key.equals("p")) return pImage;
        
        return null;
    }
    
    public static Image loadImage(String n){
    	// The key becomes the path, e.g. "p" gives "/i/p.png"; any failure yields null.
    	try{ return Image.createImage("/i/"+n+".png");
    	}catch(Exception e){ return null;}
    	}
    	
}
