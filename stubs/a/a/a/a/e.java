// Stand-in for the support library's Fragment under its shrunk names; it hands on to android.app.Fragment.
package a.a.a.a;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class e extends Fragment {

	/** The attached activity, null once detached. */
	protected Activity t;

	/** The view that a(LayoutInflater, ViewGroup) returned. */
	protected View I;

	public View a(final LayoutInflater inflater, final ViewGroup container) {
		return null;
	}

	public void a(final Bundle savedInstanceState) {
	}

	public void n() {
	}

	public void p() {
	}

	public void q() {
	}

	public final void a(final boolean hasMenu) {
		setHasOptionsMenu(hasMenu);
	}

	public final void a(final Intent intent) {
		startActivity(intent);
	}

	public final Activity c() {
		return getActivity();
	}

	public final Resources d() {
		return getResources();
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		t = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		t = null;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		I = a(inflater, container);
		return I;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		a(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		n();
	}

	@Override
	public void onPause() {
		super.onPause();
		p();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		q();
	}
}
