/*
 * Unknown JSON fields are dropped on mapping; ToodledoTasksManager shows only folders whose
 * archived value is 0.
 */
package com.prilelia.desktop.persistency.toodledo.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A Toodledo folder (JSON of folders/get.php); the program shows it as a task list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToodledoFolder {
    public String id;
    public String name;
    public int archived;
    public int ord;
}
