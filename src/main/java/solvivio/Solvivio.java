/*
 * Starts the editor by constructing GUI, which then keeps polling its text area.
 */
package solvivio;

public class Solvivio {
    public static void main(String[] args) throws Exception {
        // The GUI
        new GUI();
        System.out.println(System.getProperty("user.dir"));
    }
}
