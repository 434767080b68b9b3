/*
 * Lists the backend endpoints, each tied to the resource group whose name forms the first URL path
 * segment; getUrl joins the host, that group and the constant's own name into the endpoint
 * address.
 */
package com.zendenix.jink.components.backend;

public enum APIName {

    signup(APIType.users),
    signout(APIType.users),
    verify(APIType.users),
    resend(APIType.users),
    get_user_by_phone(APIType.users),
    upgrade_jink(APIType.users),
    check_contacts(APIType.users),

    invite(APIType.meet),
    reply_invite(APIType.meet),
    resume(APIType.meet),
    finish_meet(APIType.meet),
    del_all_meet(APIType.meet),
    push_status(APIType.meet),
    auto_meet(APIType.meet),

    events(APIType.events),

    send_chat_push(APIType.chats),
    mute_chat(APIType.chats),
    leave_chat(APIType.chats),
    chat_invite(APIType.chats),

    search(APIType.places);

    APIName(APIType apiType) {
        mType = apiType;
    }

    private APIType mType;

    public APIType getType() {
        return mType;
    }

    /**
     * For invite this yields HOST + "/meet/invite", because enum toString returns the constant
     * name exactly as declared, underscores included.
     */
    public String getUrl() {
        return JinkClient.HOST + "/" + getType().toString() + "/" + toString();
    }
}
