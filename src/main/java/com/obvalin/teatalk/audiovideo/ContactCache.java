/*
 * Caches phone-book and enterprise contacts in three maps: one keyed by contact id, one by mobile
 * number and one by user id. Each map value is a list, because one key can match several contacts.
 * loadAllContacts fills all three maps from RcsContactDao, then merges enterprise employees, then
 * rebuilds the summary list. loadFromBundle instead refreshes only the ids and numbers it is
 * given, then marks system contacts and rebuilds summaries. The lookups read the maps directly and
 * hand back the cached lists themselves.
 */
package com.obvalin.teatalk.audiovideo;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.api.d.Logger;
import com.android.api.pinyin.PinyinConverter;
import com.dalnetix.message.RankedItem;
import com.obvalin.enterprise.addin.data.model.EnterpriseContact;
import com.obvalin.enterprise.addin.database.EnterpriseDao;
import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.application.RCSAppContext;
import com.obvalin.teatalk.contact.Contact;
import com.obvalin.teatalk.contact.RcsUser;
import com.obvalin.teatalk.contact.db.ContactSyncDao;
import com.obvalin.teatalk.contact.db.Md5ContactIdDao;
import com.obvalin.teatalk.contact.db.RcsContactDao;
import com.obvalin.teatalk.model.ContactItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContactCache
{	
	/**
	 * Keyed by getContactId, and only for values above 0; rebuildSummaries makes one summary per
	 * key of this map.
	 */
	private ConcurrentHashMap<Long,ArrayList<Contact>> contactsByUserId = new ConcurrentHashMap<Long,ArrayList<Contact>>();
	/**
	 * Keyed by the mobile string exactly as stored; findByPhone also tries "+86"- and "+"-prefixed
	 * forms.
	 */
	private ConcurrentHashMap<String,ArrayList<Contact>> contactsByPhone = new ConcurrentHashMap<String,ArrayList<Contact>>();
    /**
     * Keyed by getUserId; the enterprise employees from loadAccountContacts land here and in
     * contactsByPhone, but never in contactsByUserId.
     */
    private ConcurrentHashMap<Long,ArrayList<Contact>> contactsByKey = new ConcurrentHashMap<Long, ArrayList<Contact>>();
    /**
     * Replaced wholesale by rebuildSummaries, so the field is never changed in place.
     */
    private ArrayList<ContactItem> summaries = new ArrayList<ContactItem>();
	private Context context;
	public ContactCache(Context context){
		this.context = context;
	}
	

	/**
	 * Does nothing when EnterpriseDao returns null or an empty list. An employee whose id already
	 * has cached contacts only gets those contacts flagged eut. Otherwise a new active,
	 * eut-flagged Contact with a matching RcsUser is built from the employee's name, number and
	 * portrait.
	 */
	public void loadAccountContacts() {
		List<EnterpriseContact> companyUsers = EnterpriseDao.listEmployees(RCSAppContext.getInstance().getContext().getContentResolver(), false, null);
		if (companyUsers == null || companyUsers.size() <= 0){
			return;
		}
		
		for (EnterpriseContact companyUser : companyUsers){
			ArrayList<Contact> list = contactsByKey.get(companyUser.getId());
			if (list == null || list.size() == 0){
				Contact user = new Contact();
				user.setActiveStatus(1);
				user.setMobileNum(companyUser.getMobileNum());
				user.setUserId(companyUser.getId());
				user.setPhonebookName(companyUser.getName());
				user.setRcsName(companyUser.getName());
				user.setRcsAvatarId(companyUser.getPortrait());
				user.setEut(true);
				user.setPinyin(PinyinConverter.getInstance().convert(companyUser.getName()));
				
				RcsUser rcsUser = new RcsUser();
				rcsUser.setName(companyUser.getMobileNum());
				rcsUser.setNickname(companyUser.getName());
				rcsUser.setAvatarId(companyUser.getPortrait());
				rcsUser.setUserId(companyUser.getId());
				
				user.setRcsUser(rcsUser);
				
				ArrayList<Contact> addedContact = new ArrayList<Contact>();
				addedContact.add(user);
				
				// One list instance is shared by both maps, so a later change to it through either
				// map shows in the other.
				contactsByKey.put(user.getUserId(), addedContact);
				
				if (!TextUtils.isEmpty(user.getMobileNum())) {
					contactsByPhone.put(user.getMobileNum(), addedContact);
				}
			} else {
				for (Contact c : list){
					c.setEut(true);
				}
			}
		}
	}
	
	
	/**
	 * Appends without clearing, so refreshContacts empties the maps first. A contact goes into
	 * every map whose key it has: a non-empty mobile, a contact id above 0, or a user id. One
	 * contact can therefore sit in up to three lists.
	 */
	public synchronized void loadAllContacts()
    {
        List<Contact> allcontactList = RcsContactDao.queryAll(context.getContentResolver());
        
        for(Contact c:allcontactList){
            c.updatePinyin();
            if(!TextUtils.isEmpty(c.getMobileNum())){
                ArrayList<Contact> list = contactsByPhone.get(c.getMobileNum());
                if(list == null){
                    list = new ArrayList<Contact>();
                }
                list.add(c);
                contactsByPhone.put(c.getMobileNum(),list);
            }
            if(c.getContactId() > 0)
            {  
                ArrayList<Contact> list = contactsByUserId.get(c.getContactId());
                if(list == null)
                {
                    list = new ArrayList<Contact>();
                }
                list.add(c);
                contactsByUserId.put(c.getContactId(),list);
            }
            if(c.hasUserId())
            {  
                ArrayList<Contact> list = contactsByKey.get(c.getUserId());
                if(list == null)
                {
                    list = new ArrayList<Contact>();
                }
                list.add(c);
                contactsByKey.put(c.getUserId(),list);
            }
        }
        
        // Runs after the database pass, so employees already loaded from RcsContactDao are only
        // flagged eut rather than duplicated.
        loadAccountContacts();
        
        rebuildSummaries();
        
        Trace.T("finished");
    }
	
	public void rebuildSummaries()
    {
        // Built in a local list and then assigned, so the field only ever points to a finished
        // list; null summaries are dropped.
        ArrayList<ContactItem> newsummaries = new ArrayList<ContactItem>();
        for (Map.Entry<Long, ArrayList<Contact>> contact : contactsByUserId.entrySet()) {
        	ContactItem ci = buildSummary(contact.getKey(), contact.getValue());
        	if(ci != null)
        		newsummaries.add(ci);
        }
        this.summaries = newsummaries;
    }

	/**
	 * Returns null for a non-positive id or an empty list. Otherwise the last activated contact
	 * wins. For list [A inactive, B active, C active], tag, avatar and id come from B and are then
	 * overwritten by C, and C supplies the name and number. With no activated contact, the list's
	 * first element supplies the name and number. extra and type come from the first system phone
	 * entry whose key equals that number.
	 */
	private ContactItem buildSummary(long userid, ArrayList<Contact> list) {
        ContactItem summary = new ContactItem();
        if(userid <= 0 || list == null || list.isEmpty())
            return null;
        Contact firstContact = null;
        for(Contact c :list)
        {
            summary.uid = userid;
            
            summary.createTime = 0;
            if(c.isActivated())
            {
                summary.tag = c.getSysContactLabel();
                summary.avatarKey = c.getAvatarId();
                summary.id = c.getUserId();
                firstContact = c;
            }
        }
        if(firstContact == null){
            firstContact = list.get(0);
        }
        summary.telnum = firstContact.getMobileNum();
        summary.name = firstContact.getDisplayName();
        summary.pyname = firstContact.getDisplayName();
        summary.showPYName = firstContact.getDisplayName();
        summary.starred = firstContact.isFavor();
        summary.selected = firstContact.isActivated();
        
        if(!TextUtils.isEmpty(summary.telnum) && firstContact.getSysContact() != null){
        	for (RankedItem item : firstContact.getSysContact().getPhoneNumbers()) {
        		if (summary.telnum.equals(item.getKey())){
        			summary.extra = item.getName();
        			summary.type = item.getRank();
        			break;
        		}
        	}
        }
        
        return summary;
        
	}
	
	/**
	 * Clears all three maps, then rebuilds them through the synchronized loadAllContacts; the
	 * summaries are replaced at its end.
	 */
	public void refreshContacts(){
		Logger.debug("--ii--", "---------refreshContacts - ALLLLLLLLLLLLLL");
		contactsByKey.clear();
		contactsByPhone.clear();
		contactsByUserId.clear();
		loadAllContacts();
	}
	
    /**
     * The list keys take priority; the single user_id and phone_number values are used only when
     * their list is absent or empty. Each id's contactsByKey entry is replaced by a fresh query,
     * and the contact-id entries of those contacts are refreshed too. Phone entries are filled
     * from id results only when no phone list was given, and the phone pass mirrors this.
     */
    public synchronized void loadFromBundle(Bundle bundle) {
		ArrayList<Long> idlist = (ArrayList<Long>) bundle.getSerializable("user_id_list");
		ArrayList<String> phonelist = (ArrayList<String>) bundle.getSerializable("phone_list");
		// Bundle.getLong yields 0 for a missing key, so without "user_id" the fallback adds id 0
		// to the list.
		Long userId = bundle.getLong("user_id");
		String phone = bundle.getString("phone_number");
		if((idlist == null || idlist.size()==0)&&userId >=0)
		{
			idlist = new ArrayList<Long>();
			idlist.add(userId);
		}
		if((phonelist == null || phonelist.size()==0)&&!TextUtils.isEmpty(phone))
		{
			phonelist = new ArrayList<String>();
			phonelist.add(phone);
		}
		Trace.T(idlist);
		
		if(idlist != null && idlist.size()>0)
		{
			for(int i=0;i<idlist.size();i++)
			{
				ArrayList<Contact> list = RcsContactDao.queryByUserId(context.getContentResolver(), idlist.get(i));
				Trace.T("id:"+idlist.get(i)+" list size:"+list.size());
				contactsByKey.put(idlist.get(i), list);
				// Iterates the list just stored for this id, that is, the query result itself.
				for(Contact c:this.getContactsById(idlist.get(i)))
				{
					if(c != null && c.getContactId() > 0)
					{
						ArrayList<Contact> clist = RcsContactDao.queryByContactId(context.getContentResolver(), c.getContactId());
						contactsByUserId.put(c.getContactId(), clist);
					}
					if((phonelist == null || phonelist.size()==0)&&c !=null&&c.isActivated())
					{
						ArrayList<Contact> clist = RcsContactDao.queryByMobileNum(context.getContentResolver(), c.getMobileNum());
						if(!TextUtils.isEmpty(c.getMobileNum()))	
							contactsByPhone.put(c.getMobileNum(), clist);
					}
				}
			}
		}
		if(phonelist != null && phonelist.size() > 0)
		{
			for(int i=0;i<phonelist.size();i++)
			{
				ArrayList<Contact> clist = RcsContactDao.queryByMobileNum(context.getContentResolver(), phonelist.get(i));
				contactsByPhone.put(phonelist.get(i), clist);
				for(Contact c:this.getContactsByPhone(phonelist.get(i)))
				{
					if(c != null && c.getContactId() > 0)
					{
						ArrayList<Contact> clist2 = RcsContactDao.queryByContactId(context.getContentResolver(), c.getContactId());
						contactsByUserId.put(c.getContactId(), clist2);
					}
					if((idlist == null || idlist.size()==0)&&c !=null&&c.isActivated())
					{
						ArrayList<Contact> cclist = RcsContactDao.queryByMobileNum(context.getContentResolver(), c.getMobileNum());
						// Stored under the contact's user id, but the list comes from the query by
						// its mobile number.
						contactsByKey.put(c.getUserId(), cclist);
					}
				}
			}
		}
		// Marks contacts linked to synced keys as system and rebuilds the summaries from
		// contactsByUserId.
		loadAllPhoneContacts();
    }
	/**
	 * Overwrites only the keys the bundle touches; entries for other ids and numbers stay cached.
	 */
	public void reloadFromBundle(Bundle bundle)
	{
		loadFromBundle(bundle);
	}
	/**
	 * Sets the system flag to the starred value on every cached contact whose contact id maps to
	 * the md5. Contact ids missing from the cache are skipped. The summaries are rebuilt
	 * afterwards.
	 */
	public void updateFlagsByQuery(boolean starred,String md5,String mobile)
	{
		List<Long> contactids = Md5ContactIdDao.queryContactIdsByMd5(context.getContentResolver(), md5);
		for(Long contactId:contactids)
		{
			List<Contact> contacts = contactsByUserId.get(contactId);
			if(contacts == null)
				continue;
			for(Contact contact:contacts)
			{
				contact.setSystem(starred);
			}
		}
		
		rebuildSummaries();
	}
	
	/**
	 * Same lookup as updateFlagsByQuery, but it always sets true and leaves the summaries alone;
	 * loadAllPhoneContacts rebuilds them once after all keys.
	 */
	public void markSystemByQuery(String md5) {
		List<Long> contactids = Md5ContactIdDao.queryContactIdsByMd5(context.getContentResolver(), md5);
		for (Long contactId : contactids) {
			List<Contact> contacts = contactsByUserId.get(contactId);
			if (contacts == null)
				continue;
			for (Contact contact:contacts) {
				contact.setSystem(true);
			}
		}		
	}
	
	/**
	 * Marks the contacts of every synced contact key as system contacts, then rebuilds the summaries.
	 */
	public void loadAllPhoneContacts() {
		List<String> md5s = ContactSyncDao.queryContactKeys(context.getContentResolver());
		for (String md5 : md5s)
		{
			markSystemByQuery(md5);
		}
		rebuildSummaries();
	}
	

	/**
	 * Checks each contact for system and then eut before moving to the next, so list order decides
	 * ahead of flag kind. For [A eut, B system], A is returned. With neither flag set, the first
	 * element is returned; with no entry, null.
	 */
	public synchronized Contact findPrimaryContact(long cid)
    {
		ArrayList<Contact> list = contactsByKey.get(cid);
		if(list == null || list.isEmpty())
		{
			Trace.T("null for: "+cid+ "  all:"+ contactsByKey.toString());
			return null;
		}
		for(Contact contact:list)
		{
			if(contact.isSystem())
			{
				Trace.T("sys "+contact.getUserId() + " "+ contact.getSysContactLabel());
				return contact;
			}
			if(contact.isEut())
			{
				Trace.T("eut "+contact.getUserId() + " "+ contact.getSysContactLabel());
				return contact;
			}
		}
		Contact result = list.get(0);
		Trace.T("first "+result.getUserId() + " "+ result.getSysContactLabel());
		return result;
        
    }
	
    /**
     * Returns the cached list itself, or null when the id has no entry.
     */
    public ArrayList<Contact> getContactsById(long id)
    {
    	return contactsByKey.get(id);
    }

	/**
	 * Tries the exact number, then "+86" + number, then "+" + number when it starts with "86". For
	 * "86123" the keys are "86123", "+8686123" and "+86123". The first contact of the first list
	 * found is returned, or null.
	 */
	public synchronized Contact findByPhone(String mobile) {
		Contact contact = null;
		if(!TextUtils.isEmpty(mobile)){
		 ArrayList<Contact> list = contactsByPhone.get(mobile);
            if(list == null && mobile.length() >0){
            	list = contactsByPhone.get("+86"+mobile);
            }
            if(list == null && mobile.length() >0 && mobile.startsWith("86")){
            	list = contactsByPhone.get("+"+mobile);
            }
            if(list != null && !list.isEmpty()){
                contact = list.get(0);
            }
		}
		Trace.T(mobile + ( null == contact));
		return contact;
	}
	
	/**
	 * Exact-key lookup with no prefix variants; returns the live list or null.
	 */
	public ArrayList<Contact> getContactsByPhone(String mobile) {
		return contactsByPhone.get(mobile);
	}
	
}
