/*
 * Common sealed parent of scan events, allowing exhaustive when checks.
 */
package app.detect

sealed class ScanEvent
