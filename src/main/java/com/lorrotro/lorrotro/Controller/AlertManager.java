/*
 * Declares a class that has no fields or methods of its own.
 */
package com.lorrotro.lorrotro.Controller;

public class AlertManager {
}
