/*
 * Asks to attach one content to a workspace, accepting only a content the workspace does not
 * already hold.
 */
package com.lanvebex.i3dx.core.workspace.model;

import com.lanvebex.i3dx.core.workspace.engine.I3DXWorkspaceEntryManager;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * An atomic entry used to attach objects to a workspace.
 */
public class I3DXWorkspaceAttachEntry implements I3DXWorkspaceOperationEntry {

  private String contentId;

  public I3DXWorkspaceAttachEntry(String contentId) {
    this.contentId = contentId;
  }

  @Override
  public String getContentId() {
    return contentId;
  }

  @Override
  public void validateEntry(Context context, I3DXWorkspaceEntryManager entryManager) throws MatrixException {

    // The check queries the workspace through the manager and caches the answer, so it fails on a
    // duplicate attach instead of creating a second entry.
    if (entryManager.isAttachedEntry(context, contentId)) {
      throw new MatrixException("The entry " + contentId + " is already attached to the workspace " + entryManager.getWorkspaceName());
    }
  }

  @Override public String toString()
  {
    return "I3DXWorkspaceAttachEntry{" +
            "contentId='" + getContentId() + '\'' +
            '}';
  }
}
