/*
 * Declares how a template tree entry names its parent folder and its predecessor, which is either
 * a folder or a template event, so entries of both kinds can be ordered the same way.
 */
package com.prilelia.desktop.model.db;

/**
 * An entry of the template tree: its folder and the folder or template it follows.
 */
public interface TemplateOrder {
    int getPk();

    int getFkParentFolder();

    void setFkParentFolder(int fkParentFolder);

    int getFkPrevFolder();

    void setFkPrevFolder(int fkPrevFolder);

    int getFkPrevEvent();

    void setFkPrevEvent(int fkPrevEvent);

    void setPrevObject(TemplateOrder templateOrder);
}
