/*
 * Holds a task list's id and display name, both null until set.
 */
package com.prilelia.common.exchange.json

class GraphToDoTaskList {
	var id: String? = null
	var displayName: String? = null
}
