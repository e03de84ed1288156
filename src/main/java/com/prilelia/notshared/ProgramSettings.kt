/*
 * Gives ViewContext two more names, so code can call it either settings or a context.
 */
package com.prilelia.notshared

import com.prilelia.desktop.view.modularlayout.ViewContext

typealias ProgramSettings = ViewContext

typealias ProgramContext = ViewContext
