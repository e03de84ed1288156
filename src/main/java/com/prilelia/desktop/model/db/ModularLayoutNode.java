/*
 * Persists one node of a layout tree: either a leaf naming a module in leafNodeId with its
 * settings text, or a container whose transient _stackList holds child stacks. vertical selects
 * the direction in which the stacks are arranged. color is an Integer and may be null, unlike the
 * primitive fields.
 */
package com.prilelia.desktop.model.db;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

/**
 * A node of the window layout: a module (leafNodeId with its settings text and colour) or a
 * split whose stacks are laid out vertically or horizontally.
 */
@Entity
public class ModularLayoutNode implements DbEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public String leafNodeId;
    public String settings;
    public boolean vertical;
    public Integer color;
    @Transient
    public List<ModularLayoutStack> _stackList = new ArrayList<>();

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public String getLeafNodeId() {
        return leafNodeId;
    }

    public void setLeafNodeId(String leafNodeId) {
        this.leafNodeId = leafNodeId;
    }

    public String getSettings() {
        return settings;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    public boolean isVertical() {
        return vertical;
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    public Integer getColor() {
        return color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

}
