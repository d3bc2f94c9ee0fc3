/*
 * Drives room actions between peers joined to the per-test stub server: chat, role changes,
 * muting, removal, ending the room, name and metadata, permission refusals and paged peer lists.
 * Each test joins peers through the base class helpers and starts an action with an Outcome as its
 * listener. It then polls with waitFor until each peer's Recorder shows the expected events.
 * Actions are awaited one at a time, so the order of events a peer records follows the order the
 * test sent them in. Peers still in the room are made to leave at the end; tests where the server
 * takes them out skip that.
 */
package live.hms.video.sdk

import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.listeners.PeerListResultListener
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.PeerListIteratorOptions
import live.hms.video.sdk.models.enums.HMSMessageRecipientType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** What an action's listener heard. */
private class Outcome : HMSActionResultListener, HMSMessageResultListener, PeerListResultListener {
    /**
     * The listener callbacks write done and error, and the polling loop in outcome reads them;
     * either one being set ends the wait.
     */
    @Volatile var done = false
    @Volatile var error: HMSException? = null
    /**
     * Holds the page handed to onSuccess(result); it stays empty for actions that return no peers.
     */
    var peers = ArrayList<HMSPeer>()

    override fun onSuccess() { done = true }
    override fun onSuccess(hmsMessage: HMSMessage) { done = true }
    override fun onSuccess(result: ArrayList<HMSPeer>) { peers = result; done = true }
    /**
     * onError leaves done false, so callers tell failure from success by error, not by done.
     */
    override fun onError(error: HMSException) { this.error = error }
}

class RoomActionsTest : RoomTest() {

    /** Starts an action and waits for its listener; the outcome must be a success. */
    private fun done(action: (Outcome) -> Unit) = outcome(action).also { assertEquals(null, it.error) }

    /**
     * Gives the outcome whatever it was, for tests that expect an error code; the action runs
     * before the first check, so a listener that fires at once is seen straight away.
     */
    private fun outcome(action: (Outcome) -> Unit) = Outcome().also { action(it); waitFor("the outcome") { it.done || it.error != null } }

    /**
     * Looks the peer up in this recorder's view of the room; first throws NoSuchElementException
     * if no peer has that name, e.g. after the peer left or was renamed.
     */
    private fun Recorder.peer(name: String) = room!!.peerList.first { it.name == name }

    /**
     * Joins alice with the default host role and bob with bobRole, then waits until each sees the
     * other's video track, so peer lists and remote tracks are in place before a test acts.
     */
    private fun twoPeers(bobRole: String = "guest"): List<Pair<SDKDelegate, Recorder>> {
        val alice = joined("alice")
        val bob = joined("bob", bobRole)
        waitFor("both to see each other's tracks") {
            "track:TRACK_ADDED:bob:VIDEO" in alice.second.events && "track:TRACK_ADDED:alice:VIDEO" in bob.second.events
        }
        return listOf(alice, bob)
    }

    @Test
    fun chatToAllToRolesAndToOnePeer() {
        val (a, b) = twoPeers()
        val (alice, bob) = a.first to b.first
        // Each send is awaited before the next, which is why bob's message events can be checked
        // in send order below.
        done { alice.sendBroadcastMessage("all", hmsMessageResultListener = it) }
        // The group message goes to the guest role taken from the room's role list, which bob
        // holds.
        done { alice.sendGroupMessage("guests", roles = alice.getRoles().filter { it.name == "guest" }, hmsMessageResultListener = it) }
        done { alice.sendDirectMessage("you", recipient = a.second.peer("bob"), hmsMessageResultListener = it) }

        waitFor("bob's messages") { b.second.messages.size == 3 }
        // Recorder writes message events as message:sender:text, so this pins sender, text and
        // order together.
        assertEquals(listOf("message:alice:all", "message:alice:guests", "message:alice:you"), b.second.events.filter { it.startsWith("message") })
        assertEquals(
            listOf(HMSMessageRecipientType.BROADCAST, HMSMessageRecipientType.ROLES, HMSMessageRecipientType.PEER),
            b.second.messages.map { it.recipient.recipientType }
        )
        // Index 1 is the group message; its recipient carries the one role it was sent to.
        assertEquals("guest", b.second.messages[1].recipient.recipientRoles.single().name)
        left(bob)
        left(alice)
    }

    @Test
    fun chatOutsideARoomOrToAPeerWhoLeftFails() {
        // A delegate that never joined gets code 6001 from the broadcast.
        assertEquals(6001, outcome { SDKDelegate(context).sendBroadcastMessage("hi", hmsMessageResultListener = it) }.error?.code)
        val (a, b) = twoPeers()
        // Bob's peer object is taken before he leaves, since the lookup fails once he is gone from
        // alice's list.
        val bob = a.second.peer("bob")
        left(b.first)
        // Sending to that stale peer object gets 404 from the server.
        assertEquals(404, outcome { a.first.sendDirectMessage("hi", recipient = bob, hmsMessageResultListener = it) }.error?.code)
        left(a.first)
    }

    @Test
    fun roleChangeAskedAcceptedForcedAndOwn() {
        val (a, b) = twoPeers()
        val (alice, bob) = a.first to b.first
        val roles = alice.getRoles().associateBy { it.name }

        // With force false bob is asked: the change reaches him as a request rather than as a new
        // role.
        done { alice.changeRoleOfPeer(a.second.peer("bob"), roles.getValue("host"), false, it) }
        waitFor("bob to be asked") { b.second.roleChangeRequests.isNotEmpty() }
        assertEquals("alice", b.second.roleChangeRequests[0].requestedBy?.name)
        // Bob accepts the very request he received.
        done { bob.acceptChangeRole(b.second.roleChangeRequests[0], it) }
        waitFor("both to see bob's new role") { "peer:ROLE_CHANGED:bob" in b.second.events && "peer:ROLE_CHANGED:bob" in a.second.events }
        assertEquals("host", bob.store.localPeer!!.hmsRole.name)
        assertEquals("host", a.second.peer("bob").hmsRole.name)

        // With force true bob's role changes with no request, which is why bob still has only one
        // request at the end.
        done { alice.changeRoleOfPeer(a.second.peer("bob"), roles.getValue("guest"), true, it) }
        waitFor("bob to be made a guest") { bob.store.localPeer!!.hmsRole.name == "guest" }
        // A local peer's own change is forced even when asked without force.
        done { alice.changeRoleOfPeer(alice.store.localPeer!!, roles.getValue("guest"), false, it) }
        waitFor("alice to be a guest") { "peer:ROLE_CHANGED:alice" in a.second.events && "peer:ROLE_CHANGED:alice" in b.second.events }
        assertEquals(1, b.second.roleChangeRequests.size)
        assertTrue(a.second.roleChangeRequests.isEmpty())
        left(bob)
        left(alice)
    }

    @Test
    fun muteOwnTrackAskOneToMuteAndMuteAllRemote() {
        val (a, b) = twoPeers()
        val (alice, bob) = a.first to b.first
        // Alice mutes her own audio on the track itself, with no listener; bob learns of it only
        // through his track update.
        alice.store.localPeer!!.audioTrack!!.setMute(true)
        waitFor("bob to see alice's audio muted") { "track:TRACK_MUTED:alice:AUDIO" in b.second.events }

        // Alice's view of bob's video track; her mute request takes effect on bob's side without
        // his consent.
        val bobVideo = a.second.peer("bob").videoTrack!!
        done { alice.changeTrackState(bobVideo, true, it) }
        waitFor("alice to see bob's video muted") { "track:TRACK_MUTED:bob:VIDEO" in a.second.events }
        // Bob still gets the request as an event, which Recorder writes as
        // trackStateRequest:type:mute.
        assertEquals("trackStateRequest:VIDEO:true", b.second.events.first { it.startsWith("trackStateRequest") })
        assertEquals("alice", b.second.trackStateRequests[0].requestedBy?.name)

        // Asked to unmute, bob hears the request but his track stays muted.
        done { alice.changeTrackState(bobVideo, false, it) }
        waitFor("bob to be asked to unmute") { "trackStateRequest:VIDEO:false" in b.second.events }
        assertTrue(bob.store.localPeer!!.videoTrack!!.isMute)

        // This overload, given AUDIO and two null arguments, reaches bob's audio too, as the check
        // of his own local track shows.
        done { alice.changeTrackState(true, HMSTrackType.AUDIO, null, null, it) }
        waitFor("alice to see bob's audio muted") { "track:TRACK_MUTED:bob:AUDIO" in a.second.events }
        assertTrue(bob.store.localPeer!!.audioTrack!!.isMute)
        left(bob)
        left(alice)
    }

    @Test
    fun removedPeerIsToldAndLeaves() {
        val (a, b) = twoPeers()
        // Alice, a host, removes bob with the reason bye.
        done { a.first.removePeerRequest(a.second.peer("bob"), "bye", it) }
        // Bob's localPeer going null shows he is out of the room, so he is not made to leave
        // afterwards.
        waitFor("bob to be removed") { b.second.removals.isNotEmpty() && b.first.store.localPeer == null }
        assertEquals("bye", b.second.removals[0].reason)
        assertEquals("alice", b.second.removals[0].peerWhoRemoved?.name)
        // Removing one peer is not reported as the room ending.
        assertFalse(b.second.removals[0].roomWasEnded)
        waitFor("alice to see bob leave") { "peer:PEER_LEFT:bob" in a.second.events }
        left(a.first)
    }

    @Test
    fun endedLockedRoomSendsEveryoneAwayAndTakesNoJoin() {
        val (a, b) = twoPeers()
        // Ending the room takes alice out as well as bob, so neither calls left.
        done { a.first.endRoom("over", true, it) }
        waitFor("both to be out") { b.second.removals.isNotEmpty() && a.first.store.localPeer == null && b.first.store.localPeer == null }
        assertTrue(b.second.removals[0].roomWasEnded)

        val carol = Recorder()
        // Carol joins with a fresh delegate and recorder after the end call that passed true, and
        // the join is refused with 403.
        SDKDelegate(context).join(config("carol"), carol)
        waitFor("carol's error") { carol.errors.isNotEmpty() }
        assertEquals(403, carol.errors[0].code)
    }

    @Test
    fun nameAndMetadataReachTheOthers() {
        val (a, b) = twoPeers()
        // Recorder formats events with the peer's current name, so after the rename alice's events
        // say robert, not bob.
        done { b.first.changeName("robert", it) }
        waitFor("alice to see the name") { "peer:NAME_CHANGED:robert" in a.second.events }
        done { b.first.changeMetadata("{\"hand\":true}", it) }
        waitFor("alice to see the metadata") { "peer:METADATA_CHANGED:robert" in a.second.events }
        // The lookup by robert only finds bob because alice's list now holds the new name.
        assertEquals("{\"hand\":true}", a.second.peer("robert").metadata)
        assertEquals("robert", b.first.store.localPeer!!.name)
        left(b.first)
        left(a.first)
    }

    @Test
    fun guestIsRefusedWhatItsRoleMayNotDo() {
        val (a, b) = twoPeers()
        // alice here is bob's view of that peer, so each refused call targets a real remote peer.
        val (bob, alice) = b.first to b.second.peer("alice")
        // Each action runs and is awaited in turn; map collects each error code, or null if an
        // action succeeded.
        val refusals = listOf<(Outcome) -> Unit>(
            { bob.changeRoleOfPeer(alice, bob.getRoles().first { it.name == "guest" }, true, it) },
            { bob.changeTrackState(alice.audioTrack!!, true, it) },
            { bob.changeTrackState(true, null, null, null, it) },
            { bob.removePeerRequest(alice, "no", it) },
            { bob.endRoom("no", false, it) },
        ).map { outcome(it).error?.code }
        assertEquals(listOf(403, 403, 403, 403, 403), refusals)
        // Nothing reached alice: no track-state request and no removal notice.
        assertTrue(a.second.events.none { it.startsWith("trackStateRequest") || it.startsWith("removed") })
        left(bob)
        left(a.first)
    }

    @Test
    fun peerListInPagesAndFindByName() {
        val (a, b) = twoPeers()
        // A limit of 1 gives one peer per page, so the two peers take two next calls.
        val iterator = a.first.getPeerListIterator(PeerListIteratorOptions(limit = 1))
        val first = done { iterator.next(it) }.peers
        assertTrue(iterator.hasNext())
        // totalCount is read after the first page and counts both peers, though that page returned
        // only one.
        assertEquals(2, iterator.totalCount)
        val second = done { iterator.next(it) }.peers
        assertFalse(iterator.hasNext())
        // The pages are compared as a set, so the order peers come back in does not matter.
        assertEquals(setOf("alice", "bob"), (first + second).map { it.name }.toSet())

        // Filtering by the guest role leaves only bob, since alice joined as host.
        val guests = a.first.getPeerListIterator(PeerListIteratorOptions(byRoleName = "guest"))
        assertEquals(listOf("bob"), done { guests.next(it) }.peers.map { it.name })
        // The upper-case query BO still finds bob.
        assertEquals(listOf("bob"), done { a.first.findPeersByName("BO", 0, 10, it) }.peers.map { it.name })
        left(b.first)
        left(a.first)
    }
}
