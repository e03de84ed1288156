/*
 * Caches an icon fetched from a URL in a database row, as raw bytes plus a flag for system icons.
 * It also builds a JavaFX Image lazily, which is never stored.
 */
package com.prilelia.desktop.model.db;

import java.io.ByteArrayInputStream;

import javafx.scene.image.Image;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

/**
 * An icon image downloaded from a URL and kept in the database.
 */
@Entity
public class CachedWeblinkImage implements DbEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public String url;
    /**
     * Holds the raw encoded bytes; get_JavaFXImage decodes them on first use.
     */
    public byte[] image;
    public boolean systemIcon;
    @Transient
    public Image _javaFXImage;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public boolean isSystemIcon() {
        return systemIcon;
    }

    public void setSystemIcon(boolean systemIcon) {
        this.systemIcon = systemIcon;
    }

    /**
     * The image decoded once from the stored bytes, or null when there are none.
     */
    public synchronized Image get_JavaFXImage() {
        // The method is synchronized so concurrent first calls decode only once. The cached Image
        // is not reset by setImage; later calls keep returning what was decoded first.
        if (_javaFXImage == null && image != null) {
            _javaFXImage = new Image(new ByteArrayInputStream(image));
        }
        return _javaFXImage;
    }

}
