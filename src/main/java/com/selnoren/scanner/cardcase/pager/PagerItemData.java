/*
 * Holds one card page's state. That state is a Contact whose first name card stores the front and
 * back image paths, plus flags saying which sides point to loadable image files, which side is
 * selected, and whether a complete contact was supplied. The setters for id, sync id, front and
 * back create an empty Contact on demand, so a default-constructed instance can be filled in piece
 * by piece. setFront and setBack keep the first NameCard slot filled and recompute the matching
 * availability flag on each call. set copies state from another instance while sharing its Contact
 * object.
 */
package com.selnoren.scanner.cardcase.pager;

import com.selnoren.scanner.db.accessor.ContactsContractEntities.NameCard;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.ImageTool;

import java.util.ArrayList;

public class PagerItemData {

    private Contact mContact;

    /**
     * Recomputed by setFront through ImageTool.isFileBitmap; PagerItem shows the front only while
     * this is true.
     */
    private boolean isFrontAvaiable;

    private boolean isBackAvaiable;

    private boolean isInitialized;

    /**
     * Starts true, so a new page shows its front unless told otherwise.
     */
    private boolean isShowingFront = true;

    public PagerItemData(){
    }

    /**
     * isInitialized becomes true here whether or not the two paths point to real image files.
     */
    public PagerItemData(Contact contact){
        if(contact == null){
            throw new IllegalArgumentException("contact cannot be null");
        }

        mContact = contact;
        setBack(mContact.getFirstCardBackPicture());
        setFront(mContact.getFirstCardFrontPicture());
        isInitialized = true;

    }

    public void setId(long id){
        if(mContact == null){
            mContact = new Contact();
        }
        mContact.setId(id);
    }

    /**
     * -1 means no contact has been attached yet.
     */
    public long getId(){
        return mContact != null ? mContact.getId() : -1;
    }

    public void setSyncCid(String cid){
        if(mContact == null){
            mContact = new Contact();
        }
        mContact.setSyncCid(cid);
    }

    public String getSyncCid(){
        return mContact != null ? mContact.getSyncId():null;
    }

    /**
     * Three cases keep slot 0 usable. An existing card gets only its front path changed. A null
     * slot 0 is replaced by a card holding just the front. A list that ArrayUtils reports empty is
     * replaced by a new one-card list. Cards after the first are never touched.
     */
    public void setFront(String front){
        if(mContact == null){
            mContact = new Contact();
        }
        if (!ArrayUtils.isEmpty(mContact.getNameCards())) {
            NameCard nameCard = mContact.getNameCards().get(0);
            if (nameCard != null) {
                nameCard.setFrontPicture(front);
            } else {
                nameCard = new NameCard(null, front, null);
                mContact.getNameCards().set(0, nameCard);
            }
        } else {
            ArrayList<NameCard> list = new ArrayList<NameCard>();
            NameCard nameCard = new NameCard(null, front, null);
            list.add(nameCard);
            mContact.setNameCards(list);
        }
        
        // The flag follows only the path just set: a path that isFileBitmap rejects turns it
        // false, even if an earlier path was valid.
        isFrontAvaiable = ImageTool.isFileBitmap(front);
        
    }

    /**
     * Mirrors setFront for the back path and isBackAvaiable.
     */
    public void setBack(String back){
        if(mContact == null){
            mContact = new Contact();
        }
        if (!ArrayUtils.isEmpty(mContact.getNameCards())) {
            NameCard nameCard = mContact.getNameCards().get(0);
            if (nameCard != null) {
                nameCard.setBackPicture(back);
            } else {
                nameCard = new NameCard(null, null, back);
                mContact.getNameCards().set(0, nameCard);
            }
        } else {
            ArrayList<NameCard> list = new ArrayList<NameCard>();
            NameCard nameCard = new NameCard(null, null, back);
            list.add(nameCard);
            mContact.setNameCards(list);
        }
        
        isBackAvaiable = ImageTool.isFileBitmap(back);
        
    }

    public boolean isFrontAvaiable() {
        return isFrontAvaiable;
    }

    public boolean isBackAvaiable() {
        return isBackAvaiable;
    }

    public boolean isInitialized(){
        return isInitialized;
    }

    public String getFront(){
        return mContact != null ? mContact.getFirstCardFrontPicture(): null;
    }

    public String getBack(){
        return mContact != null ? mContact.getFirstCardBackPicture():null;
    }
    
    public boolean isShowingFront() {
        return isShowingFront;
    }
    
    public void setShowingFront(boolean isShowingFront) {
        this.isShowingFront = isShowingFront;
    }

    /**
     * A null argument leaves this instance unchanged. The Contact reference is shared, not
     * duplicated, so later setFront or setBack calls on either instance change the paths seen by
     * both, while the flags stay separate.
     */
    public void set(PagerItemData itemData) {
        if (itemData != null) {
            isShowingFront = itemData.isShowingFront;
            
            mContact = itemData.mContact;
                        
            isFrontAvaiable = itemData.isFrontAvaiable;           
            isBackAvaiable = itemData.isBackAvaiable;            
            isShowingFront = itemData.isShowingFront;            
            isInitialized = itemData.isInitialized;
        }
        
    }
    
    public Contact getContact(){
        return mContact;
    }
    
    /**
     * Replaces the contact without recomputing the availability flags. It can only raise
     * isInitialized: a contact with an id of 0 or less, or with no sync id, leaves the previous
     * value in place.
     */
    public void setContact(Contact contact){
        mContact = contact;
        
        if(contact != null && contact.getId() > 0 && contact.getSyncId() != null){
            isInitialized = true;
        }
    }
    
}
