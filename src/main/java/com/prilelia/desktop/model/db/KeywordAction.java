/*
 * Persists one action of a keyword, tied to it by fkKeyword, with a pk generated by the database.
 * A row keeps its kind as an int in type and up to two arguments in parameteri and parameters;
 * which of them matter depends on that kind.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * What happens to an event matching a keyword. type is the ordinal of KEYWORD_ACTION_TYPE;
 * parameteri and parameters hold its int and text argument.
 */
@Entity
public class KeywordAction implements DbEntity {

    /**
     * Stored as the ordinal; keep the constant order.
     */
    public enum KEYWORD_ACTION_TYPE {
        /**
         * Ordinal 0; inserting a constant before an existing one would change which action the
         * rows already stored denote.
         */
        KA_COLOR,
        KA_ICON,
        KA_HIDE,
        KA_REMINDER
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkKeyword;
    /**
     * No range check: a value outside the enum's ordinals 0 to 3 is stored as given.
     */
    public int type;
    public int parameteri;
    public String parameters;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public int getFkKeyword() {
        return fkKeyword;
    }

    public void setFkKeyword(int fkKeyword) {
        this.fkKeyword = fkKeyword;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getParameteri() {
        return parameteri;
    }

    public void setParameteri(int parameteri) {
        this.parameteri = parameteri;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

}
