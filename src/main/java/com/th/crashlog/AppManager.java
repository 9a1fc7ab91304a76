/*
 * Keeps a process-wide stack of activities in a static field, so any code can look up, finish or
 * clear them through the lazily created singleton. addActivity alone creates the stack, so it must
 * run before any other stack call. Single finishes are posted with a 200 ms delay, while
 * finishAllActivity and AppExit act at once.
 */
package com.th.crashlog;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;

import java.util.Stack;

public class AppManager {
	private static Stack<Activity> m_activityStack;
	private static AppManager m_instance;

	private AppManager() {
	}

	public static AppManager getAppManager() {
		if (m_instance == null) {
			m_instance = new AppManager();
		}
		return m_instance;
	}

	public int getActivityStackSize() {
		return m_activityStack.size();
	}

	public void addActivity(Activity activity) {
		if (m_activityStack == null) {
			m_activityStack = new Stack<Activity>();
		}
		m_activityStack.add(activity);
	}

	public Activity currentActivity() {
		return m_activityStack.lastElement();
	}

	public void finishActivity() {
		finishActivity(m_activityStack.lastElement());
	}

	/**
	 * The Handler binds to the calling thread's Looper; removal and finish run together 200 ms
	 * later, so until then the stack still holds the activity.
	 */
	public synchronized void finishActivity(final Activity activity) {
		if (activity != null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					m_activityStack.remove(activity);
					activity.finish();
				}
			}, 200);

		}
	}

	public synchronized void finishActivity(final Class<?> cls) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Each match only posts another delayed removal, so the stack is not changed
				// during this loop, and matches finish about 400 ms after the call.
				for (Activity activity : m_activityStack) {
					if (activity.getClass().equals(cls)) {
						finishActivity(activity);
					}
				}
			}
		}, 200);
	}

	public static void finishAllActivity() {
		int size = m_activityStack.size();
		// Finishes from bottom to top; null entries are skipped but still cleared below.
		for (int i = 0; i < size; i++) {
			if (m_activityStack.get(i) != null) {
				m_activityStack.get(i).finish();
			}
		}
		m_activityStack.clear();
	}

	public static void AppExit(Context context) {
		try {
			finishAllActivity();
			ActivityManager activityMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			activityMgr.restartPackage(context.getPackageName());
			System.exit(0);
		} catch (Exception e) {

		}
	}
}
