/*
 * Persisted category of an account, holding its name and identifier, the owning account
 * (fkAccount) with the kind of account that is, and colour data. The public fields are mapped
 * directly and exposed through plain getters and setters. toString returns the name, so the object
 * can be shown as-is in lists and choosers.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * An Exchange category of a calendar or task account; colorCode is a preset index (a colour for
 * Graph accounts), customColor applies when useCustomColor is set.
 */
@Entity
public class ExchangeCategory implements DbEntity {

    /**
     * Tells which kind of account fkAccount refers to, since the same pk space is read per account
     * kind.
     */
    public enum AccountType {
        CALENDAR,
        TASKS
    }

    /**
     * Assigned by the database on insert; getPk and setPk expose it through DbEntity.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    /**
     * Pk of the owning account, to be read together with accountType.
     */
    public int fkAccount;
    public AccountType accountType;
    public String name;
    public String identifier;
    public int colorCode;
    public boolean useCustomColor;
    public int customColor;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public int getFkAccount() {
        return fkAccount;
    }

    public void setFkAccount(int fkAccount) {
        this.fkAccount = fkAccount;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getColorCode() {
        return colorCode;
    }

    public void setColorCode(int colorCode) {
        this.colorCode = colorCode;
    }

    public boolean isUseCustomColor() {
        return useCustomColor;
    }

    public void setUseCustomColor(boolean useCustomColor) {
        this.useCustomColor = useCustomColor;
    }

    public int getCustomColor() {
        return customColor;
    }

    public void setCustomColor(int customColor) {
        this.customColor = customColor;
    }

    /**
     * Returns the name, which is null until one is set.
     */
    @Override
    public String toString() {
        return name;
    }

}
