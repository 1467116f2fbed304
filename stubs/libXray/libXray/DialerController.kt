// Stand-in for the libXray gomobile binding (the Xray core's mobile library), which is not
// available here. Same member names as the binding; it does not move traffic.
package libXray

/** The binding's callback: the core hands each of its socket descriptors to protectFd. */
interface DialerController {
    fun protectFd(fd: Long): Boolean
}
