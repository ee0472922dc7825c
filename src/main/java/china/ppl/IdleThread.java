/*
 * Thread tied to a BoardView whose run method returns immediately, so starting it does nothing.
 */
package china.ppl;

final class IdleThread extends Thread {

    final BoardView owner;
    BoardView view;
    int delay = 20;

    public IdleThread(final BoardView owner, final BoardView boardView) {
        super();
        this.owner = owner;
        this.view = boardView;
    }

    @Override
    public final void run() {
    }
}
