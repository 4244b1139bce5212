package app.settings.viewmodel;

import b.n.p;

public class ViewStateHolder {
	public p<Boolean> enabledFlag;
	public p<Boolean> visibleFlag;
	public p<String> message;
	public p<Boolean> loading;

	/**
	 * Message and loading start with no value; the two flags start false.
	 */
	public ViewStateHolder() {
		message = new p<>();
		loading = new p<>();
		enabledFlag = new p<>(false);
		visibleFlag = new p<>(false);
	}
}
