/*
 * Runs a full-screen MIDP canvas and turns raw key codes into game keys whose decimal digits mark
 * groups. toGameKey builds those codes, and isSameKeyGroup tests one digit against a group, so
 * keypad '2' (112) shares the hundreds digit of UP (100). Width and height are cached at
 * construction and refreshed by sizeChanged.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class FullScreenCanvas extends Canvas {
    
    public int height;
    public int width;
    /**
     * Matched by absolute value in toGameKey, so key codes 6 and 7 also count as soft keys.
     */
    public static int rightSoftKey = -7;
    public static int leftSoftKey = -6;
    /**
     * While false, sizeChanged only updates width and height and skips onLayout.
     */
    public boolean layoutPending = false;
    
    public FullScreenCanvas() {
        
        super();
        
        // Called before getHeight and getWidth so the cached size is taken after the switch to
        // full screen.
        this.setFullScreenMode(true);
        
        height = this.getHeight();
        width = this.getWidth();
    }
    
    public void paint(Graphics g) {
    }

    public void sizeChanged(int w, int h) {
        width = w;
        height = h;
        if (layoutPending) {
            onLayout();
        }
    }

    public void onLayout() {
       
    }

    // Maps a raw key code to the game's own key code; unmapped keys fall back to the game action.
    public final int toGameKey(int keyCode) {
            int gameKey = 0;
            if (Math.abs(keyCode) == Math.abs(leftSoftKey))
                gameKey = 11000;
            else if (Math.abs(keyCode) == Math.abs(rightSoftKey))
                gameKey = 12000;
            else if (keyCode == '0')
                gameKey = 10;
            else if (keyCode == '1')
                gameKey = 1011;
            else if (keyCode == '2')
                gameKey = 112;
            else if (keyCode == '3')
                gameKey = 2013;
            else if (keyCode == '4')
                gameKey = 314;
            else if (keyCode == '5')
                gameKey = 10015;    
            else if (keyCode == '6')
                gameKey = 416;
            else if (keyCode == '7')
                gameKey = 17;    
            else if (keyCode == '8')
                gameKey = 218;    
            else if (keyCode == '9')
                gameKey = 19;    
            else if (keyCode == '*')
                gameKey = 20;    
            else if (keyCode == '#')
                gameKey = 21; 
            else {
                // Only the four directions and FIRE are remapped below; any other game action,
                // including 0 for none, is returned unchanged.
                gameKey = this.getGameAction(keyCode);
                if (gameKey == Canvas.LEFT)
                    gameKey = 300;
                else if (gameKey == Canvas.RIGHT)
                    gameKey = 400;
                else if (gameKey == Canvas.UP)
                    gameKey = 100;
                else if (gameKey == Canvas.DOWN)
                    gameKey = 200;
                else if (gameKey == Canvas.FIRE)
                    gameKey = 10000;
            }
            
            return gameKey;
        }
    
    // Compares the decimal digit of gameKey that corresponds to group's magnitude.
    public static boolean isSameKeyGroup(int gameKey, int group) {
        boolean same = false;
        // Branches run from the largest magnitude down, so a group of 10000 or more is never
        // tested against a lower digit.
        if (group >= 10000)
            same = (gameKey / 10000) == (group / 10000);
        else if (group >= 1000)
            same = ((gameKey / 1000) % 10) == (group / 1000);
        else if (group >= 100)
            same = ((gameKey / 100) % 10) == (group / 100);
        else if (group >= 10)
            same = (gameKey % 100) == group;
        else 
            same = false;
        return same;
    }
}
