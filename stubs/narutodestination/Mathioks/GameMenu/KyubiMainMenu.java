// Stand-in for the game client's main menu, which is not part of this project: it only holds the
// Play button's server address and prints it. It opens no connection.
package narutodestination.Mathioks.GameMenu;

public class KyubiMainMenu {
    // An instance field, not a constant, so javac does not fold the address into the printed text.
    private String server = "203.0.113.10:27190";

    public static void main(String[] args) {
        System.out.println("Play button connects to " + new KyubiMainMenu().server);
    }
}
