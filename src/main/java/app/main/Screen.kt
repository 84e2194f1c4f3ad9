/*
 * The four screens the app moves between, from Splash to Result.
 */
package app.main

enum class Screen { Splash, Home, Scan, Result }
