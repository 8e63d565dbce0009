/*
 * Empty model class with no fields or methods.
 */
package com.zenrino.vinny.model;

public class AppModel
{
}
