package com.zenrino.vinny.model;

/**
 * Empty class with no fields or methods.
 */
public class AppModel
{
}
