// Stand-in for the platform's logger interface.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);
}
