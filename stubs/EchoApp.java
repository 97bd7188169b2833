/**
 * A stand-in application for trying jboot: the application that jboot
 * launches is the user's own. It prints each argument it receives on its own
 * line.
 */
public class EchoApp {

    public static void main(String[] args) {
        for (int i = 0; i < args.length; i++) {
            System.out.println(args[i]);
        }
    }

}
