package com.eldatix.app.data

/** Generic success/error body. */
data class GenericResponse(val ok: Boolean? = null, val error: String? = null)
