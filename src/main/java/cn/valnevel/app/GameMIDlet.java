package cn.valnevel.app;

import app.game.Game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
		public static GameMIDlet instance;  // 应用入口点引用
    private static Game canvas;            // 游戏画布实例
    private Display display;               // 显示管理器
    
    public GameMIDlet() {
        instance=this;
        display = Display.getDisplay(instance);
    }

    protected void startApp()  {
        // startApp runs again after every resume, so the shared Game instance is initialised only
        // on the first start.
        if(canvas == null) {
            (canvas=Game.instance).startThread();
        }
        display.setCurrent(canvas);
    }
    
	protected void destroyApp(boolean b) {
		quit();
	}

	public final void quit(){
		// Exit work runs only when the game state is neither 1 nor 3; in those states saveGame is
		// skipped but the MIDlet is still destroyed.
		if(Game.getScreenId() != 1 && Game.getScreenId() != 3){
			canvas.saveGame();
		}
		notifyDestroyed();
		// Cleared after notifyDestroyed so code reading GameMIDlet.instance later sees no live
		// MIDlet.
		instance=null;
	}

	protected void pauseApp() {
		if(canvas != null){
			canvas.hideNotify();
		}
	}
	
}
