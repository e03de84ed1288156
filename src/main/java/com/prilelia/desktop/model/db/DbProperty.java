/*
 * Stores one named setting as a row with a text value. The no-argument constructor is the one a
 * JPA provider needs to build entities. The two-argument one builds a new row whose pk is still
 * the int default 0.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * One setting: a name and its value as text.
 */
@Entity
public class DbProperty implements DbEntity {

    public DbProperty() {
    }

    public DbProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public String name;
    public String value;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
