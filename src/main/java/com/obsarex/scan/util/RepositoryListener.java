package com.obsarex.scan.util;

/**
 * Receives start and finish notifications for adding, updating and tag changes; the adding and
 * updating finish calls carry a count.
 */
public interface RepositoryListener {
	public void addingStarted();
	public void addingFinished(int count);
	public void updatingStarted();
	public void updatingFinished(int count);
	public void tagsChangingStarted();
	public void tagsChangingFinished();
}
