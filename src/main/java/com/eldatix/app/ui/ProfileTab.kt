/*
 * Lists three tabs in declaration order: profile, security, then privacy.
 */
package com.eldatix.app.ui

internal enum class ProfileTab { PROFILE, SECURITY, PRIVACY }
