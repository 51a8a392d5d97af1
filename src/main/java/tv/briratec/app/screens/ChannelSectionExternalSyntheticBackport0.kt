/*
 * Declares an empty public class with no fields, methods or constructor parameters.
 */
package tv.briratec.app.screens

public class ChannelSectionExternalSyntheticBackport0 {
}
