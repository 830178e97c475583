/*
 * Shows a one-time agreement dialog over an Activity and records the user's acceptance in shared
 * preferences. A caller builds the class around an Activity and calls show(). show() reads a
 * boolean flag from the "HDPref" preferences file and returns at once when the flag is already
 * true. Otherwise it builds a title from the installed version name and takes the dialog text from
 * a string resource, falling back to a long embedded literal. It turns that text into HTML with
 * clickable links and shows a dialog that cannot be cancelled. Accept stores the flag, while
 * Cancel finishes the activity and stores nothing, so the dialog comes back on the next call.
 */
package com.melnetec.healthydronessync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

/**
 * Holds the Activity that hosts the dialog and the preference key for the acceptance flag. Each
 * instance does its work only when show() is called, and show() can be called again later.
 * Repeated calls are cheap once the flag is set, because the method returns before it builds any
 * dialog. Nothing is cached between calls: every call reads the preference again, so a flag
 * written by the Accept button in one call is seen by the next.
 */
public class AppEULA {
    /**
     * The whole preference key, used unchanged with nothing appended. Because the key has no
     * version part, one acceptance covers every later version of the app that keeps the same
     * preferences file. The dialog only appears again if the stored entry is removed, for example
     * when app data is cleared. The field is neither final nor static, so each instance carries
     * its own copy of the same text.
     */
    private String EULA_PREFIX = "appeula";
    /**
     * Typed as Activity rather than Context because the two button handlers call finish() and
     * setRequestedOrientation(), which only an Activity has. show() also uses it as a plain
     * Context for the preferences file, the string resource, the package manager and the theme
     * wrapper. The anonymous listeners reach it through the enclosing instance, so this object and
     * the activity stay referenced for as long as the dialog exists.
     */
    private Activity mContext;

    /**
     * Only stores the activity and does no other work. Preferences, resources and package data are
     * read later, in show(). show() builds and shows a dialog, so it needs to run on the
     * activity's UI thread, as Android requires for all view work. The activity must still be
     * alive at that point: the dialog attaches to its window, and the Cancel handler finishes it.
     */
    public AppEULA(Activity context) {
        mContext = context;
    }

    /**
     * Looks up this app's own installed package by name and returns its PackageInfo. Flags of 0
     * ask for no optional sections, only the basic fields, and versionName, the one field show()
     * reads, is among them. If the lookup throws NameNotFoundException, the stack trace is printed
     * and the method returns null instead of throwing, so the caller receives null in place of an
     * exception.
     */
    private PackageInfo getPackageInfo() {
        // Starts as null so that, when the lookup throws, the value that reaches the return
        // statement is null rather than uninitialised.
        PackageInfo pi = null;
        try {
            // getPackageName() gives the package of the app that is running this code, so the
            // query asks the package manager about the app itself rather than about another
            // package.
            pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            // The exception is only printed to standard error. It is not rethrown and is not
            // reported to the caller in any other way.
            e.printStackTrace();
        }

        // Returns either the looked-up PackageInfo or the null left over from the failed lookup.
        return pi;
    }

    /**
     * Checks the stored acceptance flag and, only when it is not yet set, builds and shows the
     * agreement dialog. The method returns as soon as the dialog is on screen. Acceptance or
     * refusal happens later, in the button listeners, so callers cannot learn the outcome from
     * this call. After Accept, a later call sees the flag and shows nothing. After Cancel, the
     * activity finishes and the flag is left unset.
     */
    public void show() {
        // Fetched before the acceptance check, so the package lookup runs on every call, even when
        // the dialog will not be shown. The result is used only to build the title.
        PackageInfo versionInfo = getPackageInfo();

        // Copied into a final local because the anonymous Accept listener reads it after show()
        // has returned. Local variables captured by an inner class must be final or effectively
        // final in Java. The value is the prefix itself, so the key written on Accept is exactly
        // the one read below.
        final String eulaKey = EULA_PREFIX;
        // Acceptance is stored in the "HDPref" preferences file,
        // which other code reading the same key will see.
        final SharedPreferences   prefs         = mContext.getSharedPreferences("HDPref", Context.MODE_PRIVATE);
        // A missing entry reads as false, so a fresh install or cleared app data counts as not
        // accepted. For example, on first launch the "HDPref" file has no entry under the key,
        // getBoolean returns the default false, and the dialog is shown. Only the Accept handler
        // ever writes true to this key.
        boolean                   bAlreadyAccepted     = prefs.getBoolean(eulaKey, false);

        // The dialog and everything it needs are built only inside this branch. An already
        // accepted user therefore gets no dialog and no change to the requested screen
        // orientation.
        if (!bAlreadyAccepted) {
            // String.valueOf(Object) maps a null versionName to the text "null" instead of
            // throwing, so an empty version field still produces a title. A versionName of "2.1"
            // stays "2.1".
            String envAppVersion = String.valueOf(versionInfo.versionName);
            // Prefixes the version with fixed text. With a versionName of "2.1" the title becomes
            // "HD Sync v2.1".
            String title = "HD Sync v" + envAppVersion;
            // Fallback dialog text in plain form: paragraphs separated by \n and PRIVACYLINK
            // placeholders where links go. The next block normally replaces it with the string
            // resource, so this literal is shown only when that lookup throws
            // IndexOutOfBoundsException. Either way the text goes through the same conversion
            // below, which turns its line breaks and placeholders into HTML.
            String message = "Copyright 2018. All Rights Reserved.\n" +
                "\n" +
                "Acme Flight, Inc.\n" +
                "\n" +
                "Terms of Service\n" +
                "\n" +
                "\n" +
                "Last Updated: Oct 29, 2017\n" +
                "\n" +
                "\n" +
                "These Acme Flight, Inc. Terms of Service (\"Terms\") are a binding contract between you and Acme Flight, Inc. (\"Acme Flight\", \"we\", or \"us\") governing your use of the Acme Flight website found at www.acmeflight.example (\"Website\") and Acme Flight\\'s mobile applications that reference these Terms (the \"Apps\") (the Website and the Apps are, collectively, the \"Service\"). BY INSTALLING THE APP OR OTHERWISE ACCESSING OR USING THE SERVICE, YOU AGREE THAT YOU HAVE READ, UNDERSTOOD, AND AGREE TO BE BOUND BY THESE TERMS.\n" +
                "\n" +
                "\n" +
                "ARBITRATION NOTICE. Except for certain kinds of disputes described in the \"Dispute Resolution and Arbitration\" section below, you agree that disputes arising under these Terms will be resolved by binding, individual arbitration, and BY ACCEPTING THESE TERMS, YOU AND ACME FLIGHT ARE EACH WAIVING THE RIGHT TO A TRIAL BY JURY OR TO PARTICIPATE IN ANY CLASS ACTION OR REPRESENTATIVE PROCEEDING. YOU AGREE TO GIVE UP YOUR RIGHT TO GO TO COURT to assert or defend your rights under this contract (except for matters that may be taken to small claims court). Your rights will be determined by a NEUTRAL ARBITRATOR and NOT a judge or jury. (See the \"Dispute Resolution and Arbitration\" section below.)\n" +
                "\n" +
                "\n" +
                "Service Overview. The Service is a cloud-based software platform that allows pilots and operators of unmanned aerial vehicles (also known as \"drones\") to upload flight logs and other data pertaining to the flight and operation of their drones, including video and imagery (\"Data\"), for analysis of their flights, drones, and other related equipment. Additional features of the Service may include providing maintenance recommendations to users for their drones based on drone usage and information from the applicable drone equipment manufacturers (\"Maintenance Recommendations\"), providing users the ability to generate reports based on the data and analysis provided by the Service, and providing users the ability share their drone flight information with others by using the website\\'s sharing feature (\"Share Feature\").\n" +
                "Eligibility. You must be at least 13 years of age to use the Service. By agreeing to these Terms, you represent and warrant to us that: (a) you are at least 13 years of age; (b) you have not previously been suspended or removed from the Service; and (c) your registration and your use of the Service is in compliance with all applicable laws and regulations. If you are an entity, organization, or company, the individual accepting these Terms on your behalf represents and warrants that they have the authority to bind you to these Terms and you agree to be bound by these Terms.\n" +
                "\n" +
                "\n" +
                "Accounts and Registration\n" +
                "\n" +
                "\n" +
                "To access most features of the Service, you must register for an account. When you register for an account, you will be required to provide us with some information about yourself, such as your name and email address. You agree that the information you provide to us is accurate and that you will keep it accurate and up-to-date at all times. When you register, you will be asked to provide a password. You are solely responsible for maintaining the confidentiality of your account and password, and you accept responsibility for all activities that occur under your account. If you have reason to believe that your account is no longer secure, then you must immediately notify us at support@acmeflight.example.\n" +
                "\n" +
                "\n" +
                "Fees; Payment Terms; Refunds\n" +
                "\n" +
                "\n" +
                "Fees and Payments. You must pay fees to use certain portions of the Service. Before you pay any fees, you will have an opportunity to review and accept the fees that you will be charged. All fees are in U.S. dollars. Acme Flight will charge the payment method you specify at the time of purchase. You authorize Acme Flight to charge all sums as described in these Terms, for the Service you select, to that payment method. If you pay any fees with a credit card, Acme Flight may seek pre-authorization of your credit card account prior to your purchase to verify that the credit card is valid and has the necessary funds or credit available to cover your purchase.\n" +
                "Refunds. If you purchase a subscription to the Service and you are not satisfied with your purchase, you may request a refund within 7 days of the purchase date by sending an email to billing@acmeflight.example, including the order number and your reason for requesting a refund.\n" +
                "Changes to Fees. If Acme Flight changes the fees for the portion of the Service that you are using, including by adding additional fees or charges, Acme Flight will provide you advance notice of those changes. If you do not accept the changes by the effective date of those changes as stated in the notice (which may be the date your subscription is due to renew), Acme Flight may discontinue providing the Service to you.\n" +
                "Recurring Payments and Cancellation. The Service may include functionality for activating, updating, or canceling recurring payments for periodic charges. Once you subscribe to a paid plan, your credit card will be automatically charged at the beginning of the next billing period, unless you cancel your subscription at least 3 days before the end of that subscription period by clicking CANCEL on the \"My Account\" page in the \"Billing\" tab, or sending us email to billing@acmeflight.example. If you elect to cancel your paid subscription before the end of the subscription period, your subscription will remain active through the end of the billing period, but will not renew. If you activate or update recurring payments through the Service, you authorize Acme Flight to periodically charge, on a going-forward basis and until cancellation of your account, all accrued sums on or before the payment due date for the accrued sums. If you use the Service to update or cancel any existing authorized one-time or recurring payment, it may take up to 10 business days for the update or cancellation to take effect.\n" +
                "\n" +
                "\n" +
                "Termination of Use; Discontinuation and Modification of the Service\n" +
                "\n" +
                "\n" +
                "You may terminate your account at any time by clicking CANCEL on the \"My Account\" page in the \"Billing\" tab, or contacting customer service at support@acmeflight.example. If you terminate your account, you remain obligated to pay all outstanding fees, if any, incurred prior to termination relating to your use of the Service. If you violate any provision of these Terms, your permission from us to use the Service will terminate automatically. In addition, Acme Flight may in its sole discretion terminate your user account on the Service and this Agreement or suspend or terminate your access to the Service and at any time for any reason or no reason, with or without notice. We also reserve the right to modify or discontinue the Service at any time (including by limiting or discontinuing certain features of the Service), temporarily or permanently, without notice to you. We will have no liability whatsoever on account of any change to the Service or any suspension or termination of your use of the Service\n" +
                "\n" +
                "\n" +
                "License to Use the Service\n" +
                "\n" +
                "\n" +
                "License Grant to You. Subject to your complete and ongoing compliance with the terms and conditions of these Terms, Acme Flight hereby grants you a personal, limited, revocable, non-transferable, non-sublicensable license to: (a) use the Apps on compatible, authorized devices that you own or control; and (b) access and use the Website; in each case, solely for your own use or for the entity on whose behalf you are authorized to act.\n" +
                "Applicability to Updates. These Terms will govern any updates provided to you by Acme Flight that replace or supplement the App, unless the upgrade is accompanied by a separate license or revised Terms, in which case the terms of that license or revised Terms will govern.\n" +
                "\n" +
                "\n" +
                "Prohibited Conduct\n" +
                "\n" +
                "\n" +
                "You agree not to:\n" +
                "\n" +
                "- use the Service for any illegal purpose or in violation of any local, state, national, or international law;\n" +
                "\n" +
                "- violate, or encourage others to violate, any right of a third party, including by infringing or misappropriating any third party intellectual property right;\n" +
                "\n" +
                "- post, upload, or distribute any Data or other content that is unlawful, harmful, inappropriate, or offensive;\n" +
                "\n" +
                "- interfere with security-related features of the Service;\n" +
                "\n" +
                "- reverse engineer or otherwise attempt to discover the source code of any portion of the Service except to the extent that the activity is expressly permitted by applicable law;\n" +
                "\n" +
                "- cause Acme Flight to violate any law or regulation;\n" +
                "\n" +
                "- interfere with the operation of the Service or any user\\'s enjoyment of the Service, including by: (i) uploading or otherwise disseminating any virus, adware, spyware, worm, or other malicious code; (ii) making any unsolicited offer or advertisement to another user of the Service; (iii) attempting to collect personal information about another user or third party without consent; or (iv) interfering with or disrupting any network, equipment, or server connected to or used to provide the Service, or violating any regulation, policy, or procedure of any network, equipment, or server;\n" +
                "\n" +
                "- perform any fraudulent activity including impersonating any person or entity, claiming a false affiliation, accessing any other account on the Service without permission, or falsifying your age or date of birth;\n" +
                "\n" +
                "- sell, resell, or otherwise transfer the access to the Service granted under these Terms; or\n" +
                "\n" +
                "- attempt to do any of the acts described in this Section 7, or assist or permit any person in engaging in any of the acts described in this Section 7.\n" +
                "\n" +
                "\n" +
                "Data\n" +
                "\n" +
                "\n" +
                "Limited License Grant to Acme Flight. You retain copyright and any other proprietary rights that you hold in the Data that you upload to the Service. By uploading Data to the Service, you grant Acme Flight a non-exclusive, worldwide, royalty-free, fully-paid right and license to:\n" +
                "\n" +
                "- use the Data in order to provide the Service to you; and\n" +
                "\n" +
                "- use and disclose aggregate and non-personally identifiable Data for our business purposes (please see our Privacy Policy PRIVACYLINK).\n" +
                "\n" +
                "For clarity, the rights granted by you in this paragraph include the rights to reproduce, host, store, transfer, display, perform, and modify your Data.\n" +
                "\n" +
                "Data Representations and Warranties. You are solely responsible for your Data, including the consequences of sharing Data via your use of the Share Feature. By uploading Data to the Service, you represent and warrant that you are the creator and owner of your Data, or have the necessary licenses, rights, consents, and permissions to authorize Acme Flight and users of the Service to use and make available your Data as necessary to exercise the licenses granted by you in this section, in the manner contemplated by Acme Flight, the Service, and these Terms.\n" +
                "\n" +
                "\n" +
                "User Forum Disclaimer\n" +
                "\n" +
                "\n" +
                "We are under no obligation to edit or control comments that you or other users post or publish to our user forum, and will not be in any way responsible or liable for those comments. Acme Flight may, however, at any time and without prior notice, screen, remove, edit, or block any comments that in our sole judgment violates these Terms or is otherwise objectionable. You understand that when reading the user forum you will be exposed to comments from a variety of sources and acknowledge that those comments may be inaccurate, offensive, indecent, or objectionable. We expressly disclaim any and all liability in connection with comments on the user forum. If notified by a user that comments allegedly do not conform to these Terms, we may investigate the allegation and determine in our sole discretion whether to remove those comments, which we reserve the right to do at any time and without notice.\n" +
                "\n" +
                "\n" +
                "Digital Millennium Copyright Act\n" +
                "\n" +
                "\n" +
                "DMCA Notification. We comply with the provisions of the Digital Millennium Copyright Act applicable to Internet service providers (17 U.S.C. \u00a7512, as amended) (\"DMCA\"). If you have an intellectual property rights-related complaint about material posted on the Service, you may contact our Designated Agent at the following address:\n" +
                "\n" +
                "\n" +
                "Acme Flight\n" +
                "\n" +
                "ATTN: Legal Department (Copyright Notification)\n" +
                "\n" +
                "100 Example Ave, STE 1, Springfield, California 00000\n" +
                "\n" +
                "Email: copyright@acmeflight.example\n" +
                "\n" +
                "\n" +
                "Any notice alleging that materials hosted by or distributed through the Service infringe intellectual property rights must include the information required by the DMCA.\n" +
                "\n" +
                "Repeat Infringers. Acme Flight will promptly terminate without notice the accounts of users that are determined by Acme Flight to be repeat infringers. A \"repeat infringer\" is a user who has been notified of infringing activity or has had Data removed from the Service at least twice.\n" +
                "\n" +
                "\n" +
                "Privacy Policy; Additional Terms\n" +
                "\n" +
                "\n" +
                "Privacy Policy. Your use of the Service is subject to the Privacy Policy PRIVACYLINK and the Privacy Policy is incorporated by reference into these Terms. By using the Service, you agree that you have read, understood, and agree to the data collection, use, and disclosure provisions set forth in the Privacy Policy.\n" +
                "Consent to Use of Data. You agree that Acme Flight may collect and use technical data and related information about your device, system and application software, and peripherals, that is gathered periodically to facilitate the provision of software updates, product support, and other services to you (if any) related to the Service, and to anonymously track and report your activity inside of the Service, including for analytics purposes. Please see the Privacy Policy for more details regarding the information Acme Flight collects, and how it uses and discloses that information.\n" +
                "Additional Terms. Your use of the Service is subject to all additional terms, policies, rules, or guidelines applicable to the Service or certain features of the Service that we may post on or link to from the Service (the \"Additional Terms\"), such as end-user license agreements for any downloadable software applications, or rules applicable to a particular feature or content on the Service, subject to Section 14. All Additional Terms are incorporated by this reference into, and made a part of, these Terms.\n" +
                "\n" +
                "\n" +
                "Third-Party Services and Information\n" +
                "\n" +
                "\n" +
                "Access to Third Party Services. The Service may provide you with access to third party websites, databases, networks, servers, information, software, programs, systems, directories, applications, or products or services (collectively, \"Third Party Services\").\n" +
                "No Control Over Third Party Services. Acme Flight does not have or maintain any control over Third Party Services, and is not and cannot be responsible for their content, operation, or use. By linking or otherwise displaying information from or providing access to any Third Party Services, Acme Flight does not give any representation, warranty or endorsement, express or implied, with respect to the legality, accuracy, quality, or authenticity of content, information, or services provided by those Third Party Services.\n" +
                "Terms of Third Party Services. Third Party Services may have their own terms of use and privacy policy, and may have different practices and requirements to those operated by Acme Flight with respect to the Service. You are solely responsible for reviewing any terms of use, privacy policy or other terms governing your use of these Third Party Services, which you use at your own risk. You are advised to make reasonable inquiries and investigations before entering into any transaction, financial or otherwise, and whether online or offline, with any third party related to any Third Party Services.\n" +
                "Disclaimer of Liability for Third Party Services. You are solely responsible for taking the precautions necessary to protect yourself from fraud when using Third Party Services, and to protect your computer systems from viruses, worms, Trojan horses, and other harmful or destructive content and material that may be included on or may emanate from any Third Party Services. Acme Flight disclaims any and all responsibility or liability for any harm resulting from your use of Third Party Services, and you hereby irrevocably waive any claim against Acme Flight with respect to the content or operation of any Third Party Services.\n" +
                "\n" +
                "\n" +
                "Third Party Software\n" +
                "\n" +
                "\n" +
                "The software you download consists of a package of components, including certain third party software (\"Third Party Software\") provided under separate license terms (the \"Third Party Terms\"). Your use of the Third Party Software in conjunction with the App in a manner consistent with the terms of these Terms is permitted, however, you may have broader rights under the applicable Third Party Terms and nothing in these Terms is intended to impose further restrictions on your use of the Third Party Software.\n" +
                "Modification of these Terms. We reserve the right, at our discretion, to change these Terms on a going-forward basis at any time. Please check these Terms periodically for changes. If a change to these Terms materially modifies your rights or obligations, you may be required to accept the modified Terms in order to continue to use the Service. Material modifications are effective upon your acceptance of the modified Terms. Immaterial modifications are effective upon publication. Disputes arising under these Terms will be resolved in accordance with the version of these Terms that was in effect at the time the dispute arose.\n" +
                "\n" +
                "\n" +
                "Ownership; Proprietary Rights\n" +
                "\n" +
                "\n" +
                "Acme Flight or its third-party licensors own the elements of the Service, including all visual interfaces, graphics, design, compilation, information, data, computer code (including source code or object code), products, software, services, and trademarks. You may not make use of any portion of the Service except as expressly authorized in these Terms. Acme Flight reserves all rights to the Service not expressly granted in these Terms.\n" +
                "\n" +
                "\n" +
                "Feedback\n" +
                "\n" +
                "\n" +
                "If you choose to provide input and suggestions regarding problems with or proposed modifications or improvements to the Service, then you hereby grant Acme Flight an unrestricted, perpetual, irrevocable, non-exclusive, fully-paid, royalty-free right to exploit the feedback in any manner and for any purpose, including to improve the Service and create other products and services.\n" +
                "\n" +
                "\n" +
                "Indemnity\n" +
                "\n" +
                "\n" +
                "You are responsible for your use of the Service, and you will defend and indemnify Acme Flight and its officers, directors, employees, consultants, affiliates, subsidiaries and agents (together, the \"Acme Flight Entities\") from and against every claim brought by a third party, and any related liability, damage, loss, and expense, including reasonable attorneys\\' fees and costs, arising out of or in any way connected with: (a) your access to, use of, or misuse of, the Service; (b) your violation of any portion of these Terms, any representation, warranty, or agreement referenced in these Terms, or any applicable law or regulation; (c) your violation of any third-party right, including any intellectual property right or publicity, confidentiality, other property, or privacy right; or (d) any dispute or issue between you and any third party. We reserve the right, at our own expense, to assume the exclusive defense and control of any matter otherwise subject to indemnification by you (without limiting your indemnification obligations with respect to that matter), and in that case, you agree to cooperate with our defense of that claim.\n" +
                "\n" +
                "\n" +
                "Disclaimers; No Warranties\n" +
                "\n" +
                "\n" +
                "YOU USE THE SERVICE AT YOUR OWN RISK. THE SERVICE IS PROVIDED \"AS IS\" AND ON AN \"AS AVAILABLE\" BASIS. THE ACME FLIGHT ENTITIES DISCLAIM ALL WARRANTIES OF ANY KIND, WHETHER EXPRESS OR IMPLIED, RELATING TO THE SERVICE AND ALL MAINTENANCE RECOMMENDATIONS OR OTHER INFORMATION AVAILABLE THROUGH THE SERVICE, INCLUDING: (A) ANY IMPLIED WARRANTY OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE, TITLE, QUIET ENJOYMENT, OR NON-INFRINGEMENT; AND (B) ANY WARRANTY ARISING OUT OF COURSE OF DEALING, USAGE, OR TRADE. THE ACME FLIGHT ENTITIES DO NOT WARRANT THAT THE SERVICE WILL BE AVAILABLE, SECURE, FREE OF ERRORS, VIRUSES, OR OTHER HARMFUL COMPONENTS, AND DO NOT WARRANT THAT ANY OF THOSE ISSUES WILL BE CORRECTED.\n" +
                "NO ADVICE OR INFORMATION, WHETHER ORAL OR WRITTEN, OBTAINED BY YOU FROM THE SERVICE OR ACME FLIGHT ENTITIES, WILL CREATE ANY WARRANTY REGARDING ANY OF THE ACME FLIGHT ENTITIES OR THE SERVICE THAT IS NOT EXPRESSLY STATED IN THESE TERMS. WE ARE NOT RESPONSIBLE FOR ANY DAMAGE THAT MAY RESULT FROM YOUR USE OF THE SERVICE, INCLUDING ANY MAINTENANCE RECOMMENDATION OR FAILURE TO USE ANY MAINTENANCE RECOMMENDATION. YOU UNDERSTAND AND AGREE THAT YOU USE ALL PORTIONS OF THE SERVICE, AT YOUR OWN DISCRETION AND RISK, AND THAT YOU ARE SOLELY RESPONSIBLE FOR ANY DAMAGE TO YOUR PROPERTY (INCLUDING YOUR DRONE, COMPUTER SYSTEM, OR MOBILE DEVICE USED IN CONNECTION WITH THE SERVICE) OR LOSS OF DATA THAT RESULTS FROM THE USE OF ANY PORTION OFTHE SERVICE.\n" +
                "HOWEVER, ACME FLIGHT DOES NOT DISCLAIM ANY WARRANTY OR OTHER RIGHT THAT ACME FLIGHT IS PROHIBITED FROM DISCLAIMING UNDER APPLICABLE LAW.\n" +
                "\n" +
                "Limitation of Liability\n" +
                "\n" +
                "TO THE FULLEST EXTENT PERMITTED BY LAW, IN NO EVENT WILL THE ACME FLIGHT ENTITIES BE LIABLE TO YOU FOR ANY INDIRECT, INCIDENTAL, SPECIAL, CONSEQUENTIAL OR PUNITIVE DAMAGES (INCLUDING DAMAGES FOR LOSS OF PROFITS, GOODWILL, OR ANY OTHER INTANGIBLE LOSS) ARISING OUT OF OR RELATING TO YOUR ACCESS TO OR USE OF, OR YOUR INABILITY TO ACCESS OR USE THE SERVICE, WHETHER BASED ON WARRANTY, CONTRACT, TORT (INCLUDING NEGLIGENCE), STATUTE, OR ANY OTHER LEGAL THEORY, AND WHETHER OR NOT ANY ACME FLIGHT ENTITY HAS BEEN INFORMED OF THE POSSIBILITY OF DAMAGE.\n" +
                "EXCEPT AS PROVIDED IN THE PARAGRAPH TITLED \"FEES\" IN SECTION 21, AND TO THE FULLEST EXTENT PERMITTED BY LAW, THE AGGREGATE LIABILITY OF THE ACME FLIGHT ENTITIES TO YOU FOR ALL CLAIMS ARISING OUT OF OR RELATING TO THE USE OF OR ANY INABILITY TO USE ANY PORTION OF THE SERVICE OR OTHERWISE UNDER THESE TERMS, WHETHER IN CONTRACT, TORT, OR OTHERWISE, IS LIMITED TO THE GREATER OF: (A) THE AMOUNT YOU HAVE PAID TO ACME FLIGHT FOR ACCESS TO AND USE OF THE SERVICE IN THE 12 MONTHS PRIOR TO THE EVENT(S) OR CIRCUMSTANCE GIVING RISE TO CLAIM; OR (B) $100.\n" +
                "EACH PROVISION OF THESE TERMS THAT PROVIDES FOR A LIMITATION OF LIABILITY, DISCLAIMER OF WARRANTIES, OR EXCLUSION OF DAMAGES IS INTENDED TO AND DOES ALLOCATE THE RISKS BETWEEN THE PARTIES UNDER THESE TERMS. THIS ALLOCATION IS AN ESSENTIAL ELEMENT OF THE BASIS OF THE BARGAIN BETWEEN THE PARTIES. EACH OF THESE PROVISIONS IS SEVERABLE AND INDEPENDENT OF ALL OTHER PROVISIONS OF THESE TERMS. THE LIMITATIONS IN THIS SECTION 19 WILL APPLY EVEN IF ANY LIMITED REMEDY FAILS OF ITS ESSENTIAL PURPOSE.\n" +
                "\n" +
                "\n" +
                "Governing Law\n" +
                "\n" +
                "\n" +
                "These Terms are governed by the laws of the State of California without regard to conflict of law principles. You and Acme Flight submit to the personal and exclusive jurisdiction of the state courts located within El Dorado County, California and the federal courts located within the Eastern District of California for resolution of any lawsuit or court proceeding permitted under these Terms.\n" +
                "\n" +
                "\n" +
                "Dispute Resolution and Arbitration\n" +
                "\n" +
                "\n" +
                "Generally. In the interest of resolving disputes between you and Acme Flight in the most expedient and cost effective manner, and except as described in the paragraph below titled \"Exceptions,\" you and Acme Flight agree that every dispute arising in connection with these Terms will be resolved by binding arbitration. Arbitration is less formal than a lawsuit in court. Arbitration uses a neutral arbitrator instead of a judge or jury, may allow for more limited discovery than in court, and can be subject to very limited review by courts. Arbitrators can award the same damages and relief that a court can award. This agreement to arbitrate disputes includes all claims arising out of or relating to any aspect of these Terms, whether based in contract, tort, statute, fraud, misrepresentation, or any other legal theory, and regardless of whether a claim arises during or after the termination of these Terms. YOU UNDERSTAND AND AGREE THAT, BY ENTERING INTO THESE TERMS, YOU AND ACME FLIGHT ARE EACH WAIVING THE RIGHT TO A TRIAL BY JURY OR TO PARTICIPATE IN A CLASS ACTION.\n" +
                "Exceptions. Despite the provisions of the paragraph above titled \"Generally,\" nothing in these Terms will be deemed to waive, preclude, or otherwise limit the right of either party to: (a) bring an individual action in small claims court; (b) pursue an enforcement action through the applicable federal, state, or local agency if that action is available; (c) seek injunctive relief in a court of law in aid of arbitration; or (d) to file suit in a court of law to address an intellectual property infringement claim.\n" +
                "Arbitrator. Any arbitration between you and Acme Flight will be settled under the Federal Arbitration Act and administered by the American Arbitration Association (\"AAA\") under its Consumer Arbitration Rules if you are using the Service as a consumer end user, and under its Commercial Arbitration Rules if you are using the Service on behalf of an entity (\"AAA Rules\"), as modified by these Terms. The AAA Rules and filing forms are available online at www.adr.org, by calling the AAA at 1-800-778-7879, or by contacting Acme Flight. The arbitrator has exclusive authority to resolve any dispute relating to the interpretation, applicability, or enforceability of this binding arbitration provision.\n" +
                "Notice; Process. A party who intends to seek arbitration must first send a written notice of the dispute to the other party by certified U.S. Mail or by Federal Express (signature required) or, only if that other party has not provided a current physical address, then by electronic mail (\"Notice of Arbitration\"). Acme Flight\\'s address for Notice of Arbitration is: Acme Flight, Inc., 200 Example Ave, STE 2, Springfield, CA 00000. The Notice of Arbitration must: (a) describe the nature and basis of the claim or dispute; and (b) set forth the specific relief sought (\"Demand\"). The parties will make good faith efforts to resolve the claim directly, but if the parties do not reach an agreement to do so within 30 days after the Notice of Arbitration is received, you or Acme Flight may commence an arbitration proceeding. During the arbitration, the amount of any settlement offer made by you or Acme Flight must not be disclosed to the arbitrator until after the arbitrator makes a final decision and award, if any. If the dispute is finally resolved through arbitration in your favor, Acme Flight will pay you the highest of the following: (i) the amount awarded by the arbitrator, if any; (ii) the last written settlement amount offered by Acme Flight in settlement of the dispute prior to the arbitrator\\'s award; or (iii) $1,000.\n" +
                "Fees. If you commence arbitration in accordance with these Terms, Acme Flight will reimburse you for your payment of the filing fee, unless your claim is for more than $10,000, in which case the payment of any fees will be decided by the AAA Rules. Any arbitration hearing will take place at a location to be agreed upon in El Dorado County, California, but if the claim is for $10,000 or less, you may choose whether the arbitration will be conducted: (a) solely on the basis of documents submitted to the arbitrator; (b) through a non-appearance based telephone hearing; or (c) by an in-person hearing as established by the AAA Rules in the county (or parish) of your billing address. If the arbitrator finds that either the substance of your claim or the relief sought in the Demand is frivolous or brought for an improper purpose (as measured by the standards set forth in Federal Rule of Civil Procedure 11(b)), then the payment of all fees will be governed by the AAA Rules. In that case, you agree to reimburse Acme Flight for all monies previously disbursed by it that are otherwise your obligation to pay under the AAA Rules. Regardless of the manner in which the arbitration is conducted, the arbitrator must issue a reasoned written decision sufficient to explain the essential findings and conclusions on which the decision and award, if any, are based. The arbitrator may make rulings and resolve disputes as to the payment and reimbursement of fees or expenses at any time during the proceeding and upon request from either party made within 14 days of the arbitrator\\'s ruling on the merits.\n" +
                "No Class Actions. YOU AND ACME FLIGHT AGREE THAT EACH MAY BRING CLAIMS AGAINST THE OTHER ONLY IN YOUR OR ITS INDIVIDUAL CAPACITY AND NOT AS A PLAINTIFF OR CLASS MEMBER IN ANY PURPORTED CLASS OR REPRESENTATIVE PROCEEDING. Further, unless both you and Acme Flight agree otherwise, the arbitrator may not consolidate more than one person\\'s claims, and may not otherwise preside over any form of a representative or class proceeding.\n" +
                "Modifications to this Arbitration Provision. If Acme Flight makes any future change to this arbitration provision, other than a change to Acme Flight\\'s address for Notice of Arbitration, you may reject the change by sending us written notice within 30 days of the change to Acme Flight\\'s address for Notice of Arbitration, in which case your account with Acme Flight will be immediately terminated and this arbitration provision, as in effect immediately prior to the changes you rejected will survive.\n" +
                "Enforceability. If the paragraph above titled \"No Class Actions\" is found to be unenforceable or if the entirety of this Section 21 is found to be unenforceable, then the entirety of this Section 21 will be null and void, the remaining provisions of these Terms will remain in effect in accordance with Section 24, and the exclusive jurisdiction and venue described in Section 20 will govern any action arising out of or related to these Terms.\n" +
                "Consent to Electronic Communications.\n" +
                "\n" +
                "\n" +
                "We may communicate with you by email or posting notice via the Service.\n" +
                "\n" +
                "\n" +
                "By using the Service, you consent to receiving certain electronic communications from us as further described in our Privacy Policy PRIVACYLINK. Please read our Privacy Policy to learn more about our electronic communications practices. You agree that any notices, agreements, disclosures, or other communications that we send to you electronically will satisfy any legal communication requirements, including that those communications be in writing.\n" +
                "Notice Regarding Apple. If you are using our mobile applications on an iOS device, the terms of this Section 23 apply. You acknowledge that these Terms is between you and Acme Flight only, not with Apple, and Apple is not responsible for the Service or its content. Apple has no obligation to furnish any maintenance or support services with respect to the Service. If the Service fails to conform to any applicable warranty, you may notify Apple and Apple will refund any applicable purchase price for the mobile application to you; and, to the maximum extent permitted by applicable law, Apple has no other warranty obligation with respect to the Service. Apple is not responsible for addressing any claim by you or any third party relating to the Service or your possession or use of the Service, including: (a) product liability claims; (b) any claim that the Service fails to conform to any applicable legal or regulatory requirement; and (c) claims arising under consumer protection or similar legislation. Apple is not responsible for the investigation, defense, settlement, or discharge of any third party claim that the Service or your possession and use of the mobile application infringe that third party\\'s intellectual property rights. You agree to comply with any applicable third party terms when using the Service. Apple and Apple\\'s subsidiaries are third party beneficiaries of Section 23 of these Terms, and upon your acceptance of these Terms, Apple will have the right (and will be deemed to have accepted the right) to enforce this Section 23 of these Terms against you. You hereby represent and warrant that: (i) you are not located in a country that is subject to a U.S. Government embargo, or that has been designated by the U.S. Government as a \"terrorist supporting\" country; and (ii) you are not listed on any U.S. Government list of prohibited or restricted parties.\n" +
                "\n" +
                "\n" +
                "General Terms. These Terms, together with the Privacy Policy PRIVACYLINK and any other agreements expressly incorporated by reference into these Terms, are the entire and exclusive understanding and agreement between you and Acme Flight regarding your use of the Service. You may not assign or transfer these Terms or your rights under these Terms, in whole or in part, by operation of law or otherwise, without our prior written consent. We may assign these Terms at any time without notice or consent. The failure to require performance of any provision will not affect our right to require performance at any other time after that, nor will a waiver by us of any breach or default of these Terms, or any provision of these Terms, be a waiver of any subsequent breach or default or a waiver of the provision itself. Use of section headers in these Terms is for convenience only and will not have any impact on the interpretation of any provision. Throughout these Terms the use of the word \"including\" means \"including but not limited to\". If any part of these Terms is held to be invalid or unenforceable, the unenforceable part will be given effect to the greatest extent possible, and the remaining parts will remain in full force and effect.\n" +
                "\n" +
                "\n" +
                "Contact Information. The Service is offered by Acme Flight, located at 100 Example Ave, STE 1, Springfield, CA 00000.\n" +
                "\n" +
                "\n" +
                "You may contact us by sending correspondence to that address or by emailing us at info@acmeflight.example.\n" +
                "\n" +
                "\n" +
                "\n";
            // The catch covers only IndexOutOfBoundsException, and its empty body keeps the
            // literal in place. Any other exception thrown by getString leaves show() before a
            // dialog is built.
            try {
                // When the resource loads, it wins and the literal above is thrown away. The
                // resource text goes through the same newline and placeholder replacement, so it
                // has to use plain \n breaks and the same TERMSLINK and PRIVACYLINK tokens to get
                // line breaks and links.
                message = mContext.getString(R.string.eula_string);
            }
            catch (IndexOutOfBoundsException e) {
            }
            // Html.fromHtml treats raw line breaks as ordinary whitespace, so each \n becomes <BR>
            // to keep paragraph breaks. String.replace changes every occurrence, so each
            // placeholder becomes an anchor. For example, "See PRIVACYLINK.\nEnd" becomes "See <A
            // href=...>PRIVACY POLICY</A>.<BR>End". The embedded literal has no TERMSLINK, so that
            // replacement only affects resource text containing it. Nothing escapes the text
            // first, so any '<' or '&' in it is read as markup.
            message = message.replace("\n","<BR>").replace("TERMSLINK","<A href='http://acmeflight.example/terms-of-service'>TERMS OF USE</A>").replace("PRIVACYLINK","<A href='http://acmeflight.example/privacy-policy'>PRIVACY POLICY</A>");

            // Wrapping the activity in a ContextThemeWrapper makes the builder use the Holo light
            // dialog theme, whatever theme the activity itself uses. The wrapper still passes
            // through to the activity for resources and the window.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Light_Dialog));
            // The dialog and its message view are declared here but assigned only after show(),
            // because the message view does not exist until the dialog is displayed.
            AlertDialog         dialog;
            TextView            textView;

            // setCancelable(false) blocks the back key and taps outside the dialog. The only ways
            // out are then the two buttons, so every exit either stores the flag or finishes the
            // activity. Without it, the dialog could close with neither step taken: the activity
            // would keep running unaccepted until show() runs again. The message is the Spanned
            // result of fromHtml, which keeps the <BR> breaks and anchors.
            builder.setTitle(title)
                    .setMessage(Html.fromHtml(message))
                    .setCancelable(false)
                    .setPositiveButton("Accept", new DialogInterface.OnClickListener() {

                        // Runs on the UI thread when Accept is tapped, after show() has already
                        // returned. It reads prefs and eulaKey, which were captured when the
                        // listener was created.
                        public void onClick(DialogInterface dialog, int which) {
                            // Mark the EULA as accepted.
                            SharedPreferences.Editor editor = prefs.edit();
                            // Writes true under the same key show() checks, so every later call
                            // returns before building the dialog.
                            editor.putBoolean(eulaKey, true);
                            // commit() writes to storage synchronously before returning, unlike
                            // apply(), so the flag is on disk before the handler goes on. Its
                            // boolean result, which reports whether the write succeeded, is
                            // ignored.
                            editor.commit();

                            // Closes the dialog before the orientation request below. AlertDialog
                            // buttons also close the dialog after their listener returns, and
                            // dismissing an already dismissed dialog has no further effect.
                            dialog.dismiss();

                            // Allow the screen to rotate now we've accepted the EULA.
                            mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        // Runs when the user declines. Nothing is written, so the flag stays false
                        // and the dialog appears again the next time show() runs. finish() only
                        // asks the system to close the activity. The orientation request that
                        // follows is still made on the finishing activity, and the dialog closes
                        // along with it.
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Close the activity during the EULA declination
                            mContext.finish();

                            // Allow the screen to rotate now we've declined the EULA.
                            mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    });
            // show() creates the dialog from the builder, displays it and returns it. The dialog's
            // view hierarchy, including the message TextView, exists only after this call.
            dialog = builder.show();
            // android.R.id.message is the id of the TextView in which AlertDialog places the
            // setMessage text. The lookup has to come after show(), because before that the views
            // are not built and would not be found.
            textView = (TextView)dialog.findViewById(android.R.id.message);
            // Links turned into spans by Html.fromHtml only react to taps when the TextView has a
            // LinkMovementMethod. Without this line the anchors would appear as links but nothing
            // would happen when tapped. With it, a tap on TERMS OF USE or PRIVACY POLICY opens
            // that link's address.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
