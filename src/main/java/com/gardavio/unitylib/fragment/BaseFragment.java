package com.gardavio.unitylib.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.gardavio.xlib.util.Logger;

/**
 * Base fragment that keeps getActivity() as a FragmentHandler when it is one.
 */
public class BaseFragment extends Fragment {

    protected FragmentHandler handler;

    public interface FragmentHandler {
        void setSelectedFragment(BaseFragment fragment);
    }

    @Override
  	public void onCreate(Bundle savedInstanceState) {
  		super.onCreate(savedInstanceState);
  		// If getActivity() is not a FragmentHandler, handler stays null and only a log line is written, so
  		// subclasses must check it for null.
  		if (!(getActivity() instanceof FragmentHandler)) {
            Logger.log("开启者 Activity 未继承 FragmentHandledInterface");
  		} else {
  		    this.handler = (FragmentHandler) getActivity();
  		}
  	}

  	/**
  	 * Subclasses override this to return true when they consume back themselves.
  	 */
  	public boolean isBackHandled() {
  		return false;
  	}
}
