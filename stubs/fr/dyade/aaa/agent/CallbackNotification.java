/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.agent;

/**
 * A notification whose receiving side is told, through its callback, when the engine has
 * handled it, or that it failed.
 */
public class CallbackNotification extends Notification {
  private static final long serialVersionUID = 1L;

  /** Set where the notification arrives; not sent with it. */
  private transient CountDownCallback countDownCallback;

  public void setCountDownCallback(CountDownCallback countDownCallback) {
    this.countDownCallback = countDownCallback;
  }

  /** Called by the engine once the notification is handled. */
  public void done() {
    countDownCallback.done();
  }

  public void failed(Throwable error) {
    countDownCallback.failed(error);
  }
}
