// Stand-in for China Mobile's billing SDK exit prompt: the player confirms at once.
package cn.cmgame.billing.api;

import android.content.Context;

public class GameInterface {
	public interface GameExitCallback {
		void onConfirmExit();

		void onCancelExit();
	}

	public static void exit(Context context, GameExitCallback callback) {
		callback.onConfirmExit();
	}
}
