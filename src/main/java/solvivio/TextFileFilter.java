/*
 * Declares an empty TextFileFilter class in the solvivio package.
 */
package solvivio;

public class TextFileFilter
{
}
